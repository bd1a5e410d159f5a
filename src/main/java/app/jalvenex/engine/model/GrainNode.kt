/*
 * Serializable Node record with a required id; defaults are enabled, intensity 100, grain amount
 * 40 and size 20.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class GrainNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val amount: Float = 40f,
    val size: Float = 20f,
) : Node
