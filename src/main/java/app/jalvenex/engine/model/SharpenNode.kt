/*
 * Serializable sharpening settings node with defaults, whose hasDetailPass reports whether any
 * clarity, texture or noise adjustment is set.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
data class SharpenNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val amount: Float = 30f,
    val clarity: Float = 0f,
    val texture: Float = 0f,
    val noise: Float = 0f,
) : Node {
    /**
     * Clarity and texture count when nonzero in either direction, but noise only when positive, so
     * noise -5 with the others at zero returns false.
     */
    fun hasDetailPass(): Boolean = clarity != 0f || texture != 0f || noise > 0f
}
