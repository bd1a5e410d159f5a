/*
 * Serializable lens settings node whose squeeze factor comes either from its own custom value or
 * from a catalog preset.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

/**
 * customSqueeze is read only when lensId is exactly "custom"; any other id goes through
 * Catalog.lensById.
 */
@Serializable
data class LensNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val lensId: String = "saturn",
    val customSqueeze: Float = 1.5f,
) : Node {
    /** Effective squeeze factor regardless of preset vs custom. */
    fun squeezeFactor(): Float =
        if (lensId == "custom") customSqueeze else Catalog.lensById(lensId).squeeze
}
