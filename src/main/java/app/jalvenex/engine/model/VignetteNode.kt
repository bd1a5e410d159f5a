/*
 * Serializable vignette settings node, defaulting to enabled, intensity 100 and amount 35.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class VignetteNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val amount: Float = 35f,
) : Node
