/*
 * Renders the preset picker: every catalog look becomes a tappable cell in a fixed-column grid.
 * The cell shows an optional preview bitmap, a colored kind bar, a cube glyph for LUT-backed looks
 * and the look's name. PresetStrip splits the catalog into rows and passes each cell the shared
 * callbacks along with whether its id matches activeLookId. PresetCell turns raw touch events into
 * preview, select or revert calls, so the caller keeps the active look and any temporary preview
 * state.
 */
package app.jalvenex.ui

import android.graphics.Bitmap
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.jalvenex.engine.model.Catalog
import app.jalvenex.engine.model.Look
import app.jalvenex.engine.model.LookKind
import app.jalvenex.ui.theme.jalvenexTypography
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChrome
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorMuted
import app.jalvenex.ui.theme.colorTeal
import app.jalvenex.ui.theme.colorText

/**
 * Preset picker — catalog looks laid out in a grid of [columns] cells per row.
 *
 * Pressing a cell previews its look, releasing selects it, and a cancelled
 * gesture reverts the preview.
 */
@Composable
fun PresetStrip(
    activeLookId: String,
    onLookSelect: (String) -> Unit,
    onLookPreview: (String) -> Unit,
    onLookRevert: () -> Unit,
    modifier: Modifier = Modifier,
    lookPreviews: Map<String, Bitmap> = emptyMap(),
    columns: Int = 3,
) {
    // The outer column stacks the rows with 8dp between them, and each row spaces its cells by the
    // same 8dp, so the grid gaps match in both directions.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked(columns) needs columns of at least 1 and throws otherwise. With 7 looks and 3
        // columns it yields rows of 3, 3 and 1.
        Catalog.LOOKS.chunked(columns).forEach { rowLooks ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each cell gets weight(1f) from this RowScope, so a row's cells share its width
                // equally.
                rowLooks.forEach { look ->
                    PresetCell(
                        look = look,
                        preview = lookPreviews[look.id],
                        isActive = look.id == activeLookId,
                        onLookSelect = onLookSelect,
                        onLookPreview = onLookPreview,
                        onLookRevert = onLookRevert,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pad short rows so cells keep their column width.
                repeat(columns - rowLooks.size) {
                    // For the 7-look example, the last row has one cell, so two spacers are added.
                    // That cell stays one third wide instead of stretching across the row. A chunk
                    // never exceeds columns, so the repeat count is never negative.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PresetCell(
    look: Look,
    preview: Bitmap?,
    isActive: Boolean,
    onLookSelect: (String) -> Unit,
    onLookPreview: (String) -> Unit,
    onLookRevert: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Film looks use amber and every other kind uses teal. The same accent drives the active
    // border, the kind bar and the active cube glyph.
    val accentColor = if (look.kind == LookKind.FILM) colorAmber else colorTeal
    // A cell with a preview is taller than one without. Cells in the same row can therefore differ
    // in height when only some looks have previews.
    val cellHeight = if (preview != null) 52.dp else 40.dp
    val cellBackground = if (isActive) colorChromeHi else colorChrome
    val borderColor = if (isActive) accentColor else colorChromeHi

    // Box children draw in order, so the preview image sits at the bottom, the scrim above it and
    // the label row on top.
    Box(
        modifier = modifier
            .height(cellHeight)
            .clip(RoundedCornerShape(4.dp))
            .background(cellBackground)
            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
            .pointerInteropFilter { event: MotionEvent ->
                when (event.action) {
                    // Returning true on DOWN consumes the touch, which lets the rest of this
                    // gesture reach this filter.
                    MotionEvent.ACTION_DOWN -> {
                        onLookPreview(look.id)
                        true
                    }
                    // Lifting the finger commits the look shown on press. The caller is expected
                    // to replace the temporary preview with a real selection.
                    MotionEvent.ACTION_UP -> {
                        onLookSelect(look.id)
                        true
                    }
                    // CANCEL arrives when the gesture is taken away, for example by a parent
                    // scroll. The look shown on press is then undone rather than committed.
                    MotionEvent.ACTION_CANCEL -> {
                        onLookRevert()
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Preview backdrop, scrimmed so the label stays legible; the scrim is
        // lighter on the active cell.
        if (preview != null) {
            // Crop scaling fills the cell without distortion and trims any overflow. The rounded
            // clip on the parent keeps the image inside the corners.
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = look.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Black at 0.22 alpha darkens inactive previews more than the 0.10 used on the active
            // cell, so the selected preview reads brighter.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = if (isActive) 0.10f else 0.22f)),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Kind accent bar
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(accentColor)
            )
            // LUT marker
            if (look.lutAssetPath != null) {
                // The glyph uses the accent color only on the active cell and the muted color
                // otherwise, matching the label's active and inactive contrast.
                CubeMarker(color = if (isActive) accentColor else colorMuted)
            }
            // The uppercase name is limited to one line and ellipsized, so a long name cannot grow
            // the fixed cell height.
            Text(
                text = look.name.uppercase(),
                color = if (isActive) colorText else colorMuted,
                style = jalvenexTypography.labelSmall,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Small isometric-cube glyph marking looks that use a LUT. */
@Composable
private fun CubeMarker(color: Color) {
    // All coordinates below are fractions of the 11dp canvas. At a density of 2 that is 22px, so
    // the first top-face corner lands at (5.5, 8.36).
    Canvas(modifier = Modifier.size(11.dp)) {
        val stroke = Stroke(width = 1.dp.toPx())
        val w = size.width
        val h = size.height
        val topFace = Path().apply {
            // top face
            moveTo(w * 0.25f, h * 0.38f)
            lineTo(w * 0.62f, h * 0.22f)
            lineTo(w * 0.84f, h * 0.52f)
            lineTo(w * 0.47f, h * 0.70f)
            close()
        }
        // Only the outline of the top face is stroked, leaving the face itself transparent.
        drawPath(path = topFace, color = color, style = stroke)
        // Three vertical edges, then the two bottom edges.
        drawLine(color, Offset(w * 0.25f, h * 0.38f), Offset(w * 0.25f, h * 0.68f), strokeWidth = stroke.width)
        // Vertical edges hang from the left, front and right corners of the top face. The back
        // corner at (0.62, 0.22) gets none, which leaves the hidden edge undrawn.
        drawLine(color, Offset(w * 0.47f, h * 0.70f), Offset(w * 0.47f, h * 0.95f), strokeWidth = stroke.width)
        drawLine(color, Offset(w * 0.84f, h * 0.52f), Offset(w * 0.84f, h * 0.78f), strokeWidth = stroke.width)
        drawLine(color, Offset(w * 0.25f, h * 0.68f), Offset(w * 0.47f, h * 0.95f), strokeWidth = stroke.width)
        // The two bottom edges join the lower ends of the vertical edges through the front bottom
        // corner at (0.47, 0.95), closing the visible sides of the cube.
        drawLine(color, Offset(w * 0.47f, h * 0.95f), Offset(w * 0.84f, h * 0.78f), strokeWidth = stroke.width)
    }
}
