package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * A local adjustment node: applies exposure, saturation and temperature
 * corrections within a mask region.
 */
@Serializable
data class LocalNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val maskType: String = "radial",
    val centerX: Float = 50f,          // center of effect
    val centerY: Float = 50f,
    val size: Float = 40f,
    val feather: Float = 50f,          // edge softness
    val angle: Float = 0f,
    val invert: Boolean = false,
    val exposure: Float = 0f,
    val saturation: Float = 0f,
    val temperature: Float = 0f
) : Node {

    /**
     * True only when all three corrections are zero, whatever the mask, intensity or enabled flag;
     * a node with mask settings alone counts as neutral.
     */
    fun isNeutral(): Boolean {
        // IEEE comparison: -0f counts as zero, and NaN in any field makes the node non-neutral.
        return exposure == 0f && saturation == 0f && temperature == 0f
    }
}
