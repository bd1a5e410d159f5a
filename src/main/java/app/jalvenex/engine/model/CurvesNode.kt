package app.jalvenex.engine.model

import android.graphics.PointF
import kotlinx.serialization.Serializable

/**
 * Curves adjustment with scalar tone-zone sliders (Highlights / Shadows /
 * Whites / Blacks) plus four curves: Master and per-channel (R, G, B).
 * Curves are stored as lists of [x, y] control points.
 *
 * Identity case: all zero sliders + linear curves at default positions.
 */
@Serializable
data class CurvesNode(
    override val id: String,
    override val enabled: Boolean = true,
    override val intensity: Int = 100,

    val exposure: Float = 0f,

    // Tone-zone sliders.
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,

    // Master curve — list of [x, y] control points.
    val master: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),

    // Per-channel curves.
    val r: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
    val g: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
    val b: List<List<Float>> = listOf(listOf(0f, 0f), listOf(1f, 1f)),
) : Node {
    /**
     * Each inner list must hold at least two values, or indexing throws. Values past the second
     * are ignored, and point order is kept.
     */
    fun masterPoints(): List<PointF> = master.map { PointF(it[0], it[1]) }
    fun rPoints(): List<PointF> = r.map { PointF(it[0], it[1]) }
    fun gPoints(): List<PointF> = g.map { PointF(it[0], it[1]) }
    fun bPoints(): List<PointF> = b.map { PointF(it[0], it[1]) }

    /** True if any curve differs from the identity line. */
    fun hasCurve(): Boolean = !isLinear(master) || !isLinear(r) || !isLinear(g) || !isLinear(b)

    /** True if any tone zone slider is non-zero. */
    fun hasToneZones(): Boolean = highlights != 0f || shadows != 0f || whites != 0f || blacks != 0f

    /**
     * Only the exact two-point list [[0, 0], [1, 1]] counts as linear, so a curve with extra
     * points lying on the diagonal still reports as non-linear. List equality compares boxed
     * Floats, so -0f does not match 0f.
     */
    fun isLinear(curve: List<List<Float>>): Boolean =
        curve.size == 2 && curve[0] == listOf(0f, 0f) && curve[1] == listOf(1f, 1f)
}
