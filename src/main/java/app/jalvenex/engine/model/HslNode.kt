/*
 * Serializable node carrying hue, saturation and luminance lists, each defaulting to eight zeros.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class HslNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val hue: List<Float> = List(8) { 0f },
    val sat: List<Float> = List(8) { 0f },
    val lum: List<Float> = List(8) { 0f },
) : Node {
    // True only when every entry in all three lists is exactly zero; enabled and intensity are
    // ignored.
    fun isNeutral(): Boolean =
        hue.all { it == 0f } && sat.all { it == 0f } && lum.all { it == 0f }
}
