/*
 * An editor for four tone curves (master, R, G, B), where each curve is a list of [x, y] pairs in
 * 0..1. evalCurve maps an input level to an output level by monotone cubic Hermite interpolation,
 * and the Canvas samples it to draw the curve. CurvesEditor keeps no curve data of its own: each
 * tap or drag builds a new point list and passes it to onCurveChange, and the caller supplies the
 * updated lists on the next composition. The gesture handlers and the drawing code share the drag
 * state (picked index, delete flag, readout) through remembered state. CurveChannelTabs reports a
 * chosen channel index back to the editor.
 */
package app.jalvenex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.jalvenex.ui.theme.jalvenexTypography
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorMuted
import app.jalvenex.ui.theme.colorStage
import kotlin.math.hypot
import kotlin.math.sqrt

// Fritsch–Carlson monotone-cubic interpolation: tangents are limited so the
// curve does not overshoot between points.

internal fun evalCurve(points: List<List<Float>>, x: Float): Float {
    // With fewer than two points the curve is the identity, clamped, so an empty list maps 1.3 to
    // 1 and 0.4 to 0.4.
    if (points.size < 2) return x.coerceIn(0f, 1f)
    // Sorting a copy lets callers pass points in any order. Each point must hold at least two
    // entries, because index 0 is read as input and index 1 as output.
    val pts = points.sortedBy { it[0] }
    val n = pts.size
    val xs = pts.map { it[0] }
    val ys = pts.map { it[1] }
    // Outside the first and last x the curve stays flat at that end's y.
    if (x <= xs[0]) return ys[0].coerceIn(0f, 1f)
    if (x >= xs[n - 1]) return ys[n - 1].coerceIn(0f, 1f)

    // These are the secant slopes of each segment. After sorting a width can only be zero, for
    // duplicate x values, and the floor of 1e-6 avoids a division by zero there: points (0.2, 0.1)
    // and (0.2, 0.3) give a slope of 200000.
    val slopes = FloatArray(n - 1) { i ->
        (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]).coerceAtLeast(1e-6f)
    }
    val m = FloatArray(n)
    // End tangents are the one-sided slopes; interior ones average the two adjacent slopes, and
    // are flat at a peak or valley, where the two slopes differ in sign.
    m[0] = slopes[0]
    m[n - 1] = slopes[n - 2]
    for (i in 1 until n - 1) {
        // For example, adjacent slopes of 1 and 3 give a tangent of 2, and slopes of 1 and -1 give
        // 0. When one slope is exactly zero the product is not negative, so the average is used
        // here and then zeroed in the next loop.
        m[i] = if (slopes[i - 1] * slopes[i] < 0f) 0f else (slopes[i - 1] + slopes[i]) / 2f
    }
    // Tangents are measured against each segment's secant as a and b. When the point (a, b) lies
    // outside the circle of radius 3, both are scaled back onto it. Example: a secant of 1 with
    // tangents 4 and 0 gives s2 = 16 and tau = 0.75, so the left tangent becomes 3. The loop runs
    // left to right, so a right tangent changed here is the left tangent of the next segment.
    for (i in 0 until n - 1) {
        // A flat segment gets zero tangents at both ends, so the curve cannot bulge above or below
        // it.
        if (slopes[i] == 0f) {
            m[i] = 0f; m[i + 1] = 0f
        } else {
            val a = m[i] / slopes[i]
            val b = m[i + 1] / slopes[i]
            val s2 = a * a + b * b
            if (s2 > 9f) {
                val tau = 3f / sqrt(s2)
                m[i] = tau * a * slopes[i]
                m[i + 1] = tau * b * slopes[i]
            }
        }
    }

    var seg = 0
    // The scan stops at the first segment whose right end is at or past x. Because of the early
    // returns above, this always leaves xs[seg] < x <= xs[seg + 1], so hk below is positive and t
    // lies in (0, 1]. For xs = [0, 0.5, 1] and x = 0.7, seg is 1.
    while (seg < n - 1 && x > xs[seg + 1]) seg++
    val hk = xs[seg + 1] - xs[seg]
    val t = (x - xs[seg]) / hk
    val t2 = t * t
    val t3 = t2 * t
    // These are the cubic Hermite basis functions. t = 0 yields ys[seg] and t = 1 yields ys[seg +
    // 1]. The tangent terms are multiplied by hk because m is per unit of x. At t = 0.5 the
    // weights are 0.5, 0.125, 0.5 and -0.125.
    val h00 = 2f * t3 - 3f * t2 + 1f
    val h10 = t3 - 2f * t2 + t
    val h01 = -2f * t3 + 3f * t2
    val h11 = t3 - t2
    val y = h00 * ys[seg] + h10 * hk * m[seg] + h01 * ys[seg + 1] + h11 * hk * m[seg + 1]
    return y.coerceIn(0f, 1f)
}

/**
 * Canvas-based curves editor using monotone cubic interpolation (Fritsch–Carlson).
 *
 * With [fillWidth] the canvas stretches to the column width at [canvasHeight];
 * otherwise it is a [canvasSize] square. [showTabs] toggles the embedded channel
 * tabs, and a non-null [channelOverride] selects the edited channel instead of
 * the tabs' own selection.
 */
@Composable
fun CurvesEditor(
    master: List<List<Float>>,
    r: List<List<Float>>,
    g: List<List<Float>>,
    b: List<List<Float>>,
    onCurveChange: (channel: Int, points: List<List<Float>>) -> Unit,
    modifier: Modifier = Modifier,
    canvasSize: Dp = 250.dp,
    fillWidth: Boolean = false,
    canvasHeight: Dp = 250.dp,
    showHint: Boolean = true,
    showTabs: Boolean = true,
    channelOverride: Int? = null,
) {
    // The tabs always write here, but the value takes effect only while channelOverride is null.
    var activeChannelInternal by remember { mutableStateOf(0) } // 0=RGB (master), 1=R, 2=G, 3=B
    val activeChannel = channelOverride ?: activeChannelInternal

    // Any channel index other than 0, 1 or 2 selects the blue list.
    val currentPoints = when (activeChannel) {
        0 -> master
        1 -> r
        2 -> g
        else -> b
    }

    val channelColor: Color = when (activeChannel) {
        0 -> Color.White          // RGB (Master)
        1 -> Color(0xFFE57373)   // R
        2 -> Color(0xFF81C784)   // G
        else -> Color(0xFF64B5F6) // B
    }

    // Both pointerInput blocks are keyed on Unit and start only once. Without these, they would
    // keep the lists, channel and callback captured at first composition, and every edit would
    // start from stale points.
    val latestPoints by rememberUpdatedState(currentPoints)
    val latestChannel by rememberUpdatedState(activeChannel)
    val latestOnChange by rememberUpdatedState(onCurveChange)
    // Live in→out readout while dragging a node.
    var readout by remember { mutableStateOf<String?>(null) }

    // Index of the point being dragged, -1 when none.
    var draggingPointIndex by remember { mutableStateOf(-1) }
    // Releasing an interior node dragged beyond the top or bottom edge removes it.
    var willDelete by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Channel Tabs ─────────────────────────────────────────────────────────
        // Channel tabs plus a level readout while a node is dragged;
        // idle shows the per-channel reset button.
        if (showTabs) Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While channelOverride is set, tapping a tab changes only the internal value, so the
            // highlighted tab stays the overridden one.
            CurveChannelTabs(activeChannel, onSelect = { activeChannelInternal = it })
            // The readout is non-null only during a node drag, so the reset button is hidden while
            // dragging. Reset replaces the active channel with the two-point identity [0,0],
            // [1,1].
            readout?.let { v ->
                Text(v, style = jalvenexTypography.labelSmall,
                    color = colorAmber, fontSize = 9.sp)
            } ?: TextButton(
                onClick = { latestOnChange(activeChannel, listOf(listOf(0f, 0f), listOf(1f, 1f))) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) {
                Text("RESET", style = jalvenexTypography.labelSmall,
                    color = colorMuted, fontSize = 8.sp)
            }
        }

        // ── Canvas Graph ─────────────────────────────────────────────────────────
        // Fill mode stretches the canvas to the full width at [canvasHeight].
        val graphModifier = if (fillWidth)
            Modifier.fillMaxWidth().height(canvasHeight)
        else
            Modifier.size(canvasSize)
        // The Box lets the removal warning overlay the top of the canvas.
        Box(modifier = graphModifier, contentAlignment = Alignment.TopStart) {
        // Graph canvas with drag gestures
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap never passes the drag slop below, so it adds its point here, on empty
                    // space only, as a drag start does.
                    detectTapGestures { offset ->
                        val pts = latestPoints
                        val w = size.width.toFloat()
                        val h = size.height.toFloat()
                        // A tap uses the same 28 dp hit radius as a drag start, so a tap near an
                        // existing node adds nothing. Node positions are converted to pixels with
                        // y flipped, because screen y grows downward.
                        if (pts.none { hypot(offset.x - it[0] * w, offset.y - (1f - it[1]) * h) < 28f.dp.toPx() }) {
                            // Clamping x to 0.01..0.99 keeps a new point off the x positions 0 and
                            // 1 used by the endpoints. A tap at the very left edge lands at 0.01.
                            val added = listOf((offset.x / w).coerceIn(0.01f, 0.99f), (1f - offset.y / h).coerceIn(0f, 1f))
                            // The list is sorted by x before it is handed over, and the drag
                            // handlers rely on that ordering when they treat index 0 and the last
                            // index as endpoints.
                            latestOnChange(latestChannel, (pts + listOf(added)).sortedBy { it[0] })
                        }
                    }
                }
                .pointerInput(Unit) {
                    // This is the distance a node must travel past the top or bottom edge before
                    // release removes it.
                    val delThresh = 28f.dp.toPx()
                    detectDragGestures(
                        onDragStart = { offset ->
                            val pts = latestPoints
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()

                            var nearestIdx = -1
                            var minDistance = 28f.dp.toPx() // hit radius

                            pts.forEachIndexed { idx, p ->
                                val px = p[0] * w
                                val py = (1f - p[1]) * h
                                val dist = hypot(offset.x - px, offset.y - py)
                                // The radius shrinks to each closer hit, so among overlapping
                                // nodes the nearest one is picked.
                                if (dist < minDistance) {
                                    minDistance = dist
                                    nearestIdx = idx
                                }
                            }

                            if (nearestIdx != -1) {
                                draggingPointIndex = nearestIdx
                                val np = pts[nearestIdx]
                                // Levels are shown as truncated percentages: a point at 0.257
                                // reads 25.
                                readout = "IN ${(np[0] * 100).toInt()} · OUT ${(np[1] * 100).toInt()}"
                            } else {
                                // Empty space — add a point
                                val nx = (offset.x / w).coerceIn(0.01f, 0.99f)
                                val ny = (1f - offset.y / h).coerceIn(0f, 1f)
                                // A drag that starts on empty space adds a point but leaves
                                // draggingPointIndex at -1, so the rest of that drag moves
                                // nothing.
                                val newList = pts.toMutableList().apply {
                                    add(listOf(nx, ny))
                                    // Inside apply, size is the list's element count, not the
                                    // canvas size.
                                    if (size > 1) sortBy { it[0] }
                                }
                                latestOnChange(latestChannel, newList)
                            }
                        },
                        onDragEnd = {
                            val idx = draggingPointIndex
                            val pts = latestPoints
                            if (willDelete && idx > 0 && idx < pts.size - 1) {
                                // Removal needs the delete flag from the last drag event and an
                                // interior index, so endpoints are never removed.
                                latestOnChange(latestChannel, pts.toMutableList().apply { removeAt(idx) })
                            }
                            draggingPointIndex = -1
                            willDelete = false
                            readout = null
                        },
                        // A cancelled drag removes nothing and leaves no point picked.
                        onDragCancel = {
                            draggingPointIndex = -1
                            willDelete = false
                            readout = null
                        },
                        onDrag = { change, _ ->
                            val idx = draggingPointIndex
                            val pts = latestPoints
                            if (idx >= 0 && idx < pts.size) {
                                // change.position is absolute within the canvas, not a delta, so
                                // the node jumps to the finger.
                                val w = size.width.toFloat()
                                val h = size.height.toFloat()
                                val isEndpoint = idx == 0 || idx == pts.size - 1
                                // Drag-off-to-delete zone (interior nodes only)
                                willDelete = !isEndpoint && (change.position.y < -delThresh ||
                                    change.position.y > h + delThresh)
                                // Interior X stays between its neighbours
                                val x = (change.position.x / w).coerceIn(0f, 1f)
                                // Past the top or bottom edge y pins at 1 or 0 while the delete
                                // flag is raised.
                                val y = (1f - change.position.y / h).coerceIn(0f, 1f)
                                val newList = pts.toMutableList()
                                val pt = newList[idx].toMutableList()
                                // Endpoints keep x at 0 and 1, and only their y follows the drag.
                                if (idx == 0) {
                                    pt[0] = 0f // endpoint 1
                                } else if (idx == pts.size - 1) {
                                    pt[0] = 1f // endpoint 2
                                } else {
                                    val prevX = newList[idx - 1][0]
                                    val nextX = newList[idx + 1][0]
                                    // The 0.01 gap to each neighbour keeps the list ordered, so
                                    // idx still names the same point on the next drag event. For
                                    // neighbours at 0.2 and 0.5, x stays within 0.21–0.49; with
                                    // neighbours closer than 0.02, x stays at their midpoint.
                                    val mid = (prevX + nextX) / 2f
                                    pt[0] = x.coerceIn(minOf(prevX + 0.01f, mid), maxOf(nextX - 0.01f, mid))
                                }
                                pt[1] = y
                                newList[idx] = pt
                                readout = "IN ${(pt[0] * 100).toInt()} · OUT ${(pt[1] * 100).toInt()}"
                                // Each drag event sends a complete new list. The next event sees
                                // it through latestPoints only after the caller recomposes with
                                // that list.
                                latestOnChange(latestChannel, newList)
                            }
                        }
                    )
                }
        ) {
            val w = size.width
            val h = size.height

            val gridColor = Color.White.copy(alpha = 0.16f)
            val lineColor = Color.White.copy(alpha = 0.3f)

            // Border
            drawLine(lineColor, Offset(0f, 0f), Offset(w, 0f), 1.dp.toPx())
            drawLine(lineColor, Offset(0f, h), Offset(w, h), 1.dp.toPx())
            drawLine(lineColor, Offset(0f, 0f), Offset(0f, h), 1.dp.toPx())
            drawLine(lineColor, Offset(w, 0f), Offset(w, h), 1.dp.toPx())

            // Inner 4x4 Grid Lines
            for (i in 1 until 4) {
                // Three lines each way split the square at 25, 50 and 75 percent.
                drawLine(gridColor, Offset(i * w / 4f, 0f), Offset(i * w / 4f, h), 1.dp.toPx())
                drawLine(gridColor, Offset(0f, i * h / 4f), Offset(w, i * h / 4f), 1.dp.toPx())
            }

            // Diagonal 1:1 identity line
            drawLine(lineColor, Offset(0f, h), Offset(w, 0f), 1.dp.toPx())

            // Curve sampled at 64 steps into a single stroked path.
            val path = Path()
            // This converts a curve output to screen y: output 0 lies at the bottom (h) and 1 at
            // the top. With h = 200, an output of 0.25 sits at y = 150.
            fun yAt(x: Float) =
                (h - evalCurve(currentPoints, x) * h)
            path.moveTo(0f, yAt(0f))
            // Together with the moveTo this gives 65 vertices. evalCurve re-sorts and recomputes
            // the tangents for every sample.
            for (s in 1..64) {
                val x = s / 64f
                path.lineTo(x * w, yAt(x))
            }
            drawPath(path = path, color = channelColor, style = Stroke(width = 2.5.dp.toPx()))

            // Control points — stage-coloured core, amber when live
            currentPoints.forEachIndexed { idx, p ->
                val px = p[0] * w
                val py = (1f - p[1]) * h
                // The live node is matched by index. That stays valid during a drag because
                // interior x is kept between its neighbours.
                val isLive = idx == draggingPointIndex
                // The node turns red when releasing it would remove it.
                drawCircle(
                    color = if (isLive && willDelete) Color(0xFFEF5350)
                        else if (isLive) colorAmber else channelColor,
                    radius = 6.dp.toPx(),
                    center = Offset(px, py),
                )
                // The small dot is drawn after the outer circle so it sits on top, leaving a ring.
                drawCircle(
                    color = colorStage,
                    radius = 2.5.dp.toPx(),
                    center = Offset(px, py),
                )
            }
        }

        // DELETE affordance over the canvas while a node is dragged off-grid.
        if (willDelete) {
            // This label shows only while the dragged interior node is beyond the delete
            // threshold.
            Text("RELEASE TO REMOVE",
                style = jalvenexTypography.labelSmall,
                color = Color(0xFFEF5350), fontSize = 9.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp))
        }
        }

        // The hint sits below the canvas and can be turned off for compact layouts.
        if (showHint) Text(
            "TAP TO ADD · DRAG TO MOVE · DRAG OFF EDGE TO REMOVE",
            modifier = Modifier.padding(top = 6.dp),
            style = jalvenexTypography.labelSmall,
            fontSize = 7.sp, color = colorMuted,
        )
    }
}

/**
 * A stateless row of four buttons whose label index matches the channel numbers CurvesEditor uses;
 * it highlights activeChannel and reports taps through onSelect.
 */
@Composable
fun CurveChannelTabs(
    activeChannel: Int,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf("RGB", "R", "G", "B").forEachIndexed { index, label ->
            val isSelected = activeChannel == index
            // These tab shades differ slightly from the curve colours in CurvesEditor.
            val selectedColor = when (index) {
                0 -> Color.White          // RGB / Master
                1 -> Color(0xFFEF5350)   // R
                2 -> Color(0xFF66BB6A)   // G
                else -> Color(0xFF42A5F5) // B
            }
            
            Button(
                onClick = { onSelect(index) },
                modifier = Modifier
                    .height(28.dp)
                    .border(1.dp, if (isSelected) selectedColor else Color.Transparent, RoundedCornerShape(4.dp)),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSelected) {
                        // The selected tab is filled with its channel colour at 25 percent alpha
                        // behind full-strength text.
                        selectedColor.copy(alpha = 0.25f)
                    } else {
                        colorChromeHi
                    },
                    contentColor = if (isSelected) selectedColor else colorMuted
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text(
                    text = label,
                    style = jalvenexTypography.labelSmall,
                    fontSize = 10.sp
                )
            }
        }
    }
}
