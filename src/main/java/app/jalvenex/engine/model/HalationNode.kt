package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * Halation effect node.
 */
@Serializable
data class HalationNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val amount: Float = 55f,
    val size: Float = 50f,
    val threshold: Float = 60f,
) : Node
