/*
 * Serializable Node record with a required id; defaults are enabled, intensity 100 and fade amount
 * 25.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class FadeNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val amount: Float = 25f,
) : Node
