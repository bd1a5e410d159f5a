package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * Defaults leave the image unchanged, and fields missing from serialized data take them. Any
 * nonzero tilt counts as perspective.
 */
@Serializable
data class CropNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val aspect: String = "original",
    val zoom: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotation: Float = 0f,
    /** Vertical tilt. */
    val perspectiveV: Float = 0f,
    /** Horizontal tilt. */
    val perspectiveH: Float = 0f,
) : Node {
    /** True if at least one of the two perspective tilts is non-zero. */
    fun hasPerspective(): Boolean = perspectiveV != 0f || perspectiveH != 0f
}
