/*
 * Reads the selection and update callback through State so the listener always uses current
 * values, then writes either a copied mask or the renderer's zoom, mirrors zoom into zoomState,
 * and asks the GL view to redraw.
 */
package app.jalvenex.ui

import android.opengl.GLSurfaceView
import android.view.ScaleGestureDetector

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State

import app.jalvenex.engine.NodeRenderer
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.Node

// Pinch resizes the selected local mask (feather for linear masks, size otherwise);
// with no local mask selected it zooms the stage.

class ZoomScaleListener(
    private val latestSelected: State<Node?>,
    private val latestUpdate: State<(Node) -> Unit>,
    private val renderer: NodeRenderer,
    private val glViewRef: Array<GLSurfaceView?>,
    private val zoomState: MutableFloatState,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val sel = latestSelected.value
        if (sel is LocalNode) {
            val s = detector.scaleFactor
            // Scaling is multiplicative per gesture step, e.g. size 50 with factor 1.1 becomes 55;
            // values are clamped to 2–100 for feather and 5–100 for size.
            latestUpdate.value(
                if (sel.maskType == "linear") sel.copy(feather = (sel.feather * s).coerceIn(2f, 100f))
                else sel.copy(size = (sel.size * s).coerceIn(5f, 100f)),
            )
        } else {
            // Zoom is clamped to 1–8, so shrinking from 1.0 by factor 0.8 stays at 1.
            renderer.zoom = (renderer.zoom * detector.scaleFactor).coerceIn(1f, 8f)
            // At zoom 1 the pan offsets are reset so the image stays centred.
            if (renderer.zoom <= 1f) { renderer.panX = 0f; renderer.panY = 0f }
            zoomState.floatValue = renderer.zoom
        }
        // The view may still be null; then no redraw is requested.
        glViewRef[0]?.requestRender()
        return true
    }
}
