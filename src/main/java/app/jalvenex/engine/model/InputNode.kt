package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * Input node — a correction applied to the source.
 */
@Serializable
data class InputNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    /** Id of the input profile to use. */
    val profileId: String = "linear",
) : Node
