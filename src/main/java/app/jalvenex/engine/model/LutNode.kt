package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * Node for a LUT, selected by [name].
 */
@Serializable
data class LutNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val name: String = "",
) : Node
