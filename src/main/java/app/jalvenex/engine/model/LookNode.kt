package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * Pipeline node that applies the look identified by [lookId].
 */
@Serializable
data class LookNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val lookId: String = "standard",
) : Node
