/*
 * Holds an adjustment's tone and color settings plus master, red, green and blue curves, each
 * stored as [x, y] float pairs so it can be serialized. Helpers turn the curves into PointF lists
 * and report whether any curve differs from identity.
 */
package app.jalvenex.engine.model

import android.graphics.PointF
import kotlinx.serialization.Serializable

/**
 * Adjustment node. Curves as (x, y) points; identity curve by default.
 */
@Serializable
data class AdjustNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,
    val exposure: Float = 0f,
    val saturation: Float = 0f,
    val vibrance: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val hue: Float = 0f,
    val grain: Float = 0f,
    val master: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
    val r: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
    val g: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
    val b: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
) : Node {
    /**
     * Reads index 0 as x and index 1 as y, so each pair needs at least two entries.
     */
    fun masterPoints() = master.map { PointF(it[0], it[1]) }
    fun rPoints() = r.map { PointF(it[0], it[1]) }
    fun gPoints() = g.map { PointF(it[0], it[1]) }
    fun bPoints() = b.map { PointF(it[0], it[1]) }
    fun hasCurve(): Boolean =
        !isLinear(master) || !isLinear(r) || !isLinear(g) || !isLinear(b)
    /**
     * Linear means exactly [[0,0],[1,1]]. A three-point curve such as [[0,0],[0.5,0.6],[1,1]] is
     * not linear, so hasCurve returns true.
     */
    private fun isLinear(c: List<List<Float>>) =
        c.size == 2 && c[0] == listOf(0f, 0f) && c[1] == listOf(1f, 1f)
}
