/*
 * Serializable Node holding an id, an enabled flag, an intensity (default 100) and a string mode.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelSwapNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val mode: String = "rgb"
) : Node
