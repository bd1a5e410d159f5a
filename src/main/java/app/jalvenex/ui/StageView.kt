package app.jalvenex.ui

import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.jalvenex.engine.NodeRenderer
import app.jalvenex.engine.model.CropNode
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import app.jalvenex.model.Photo
import app.jalvenex.ui.theme.jalvenexTypography
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorMuted
import app.jalvenex.ui.theme.colorStage
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

// The stage: a GLSurfaceView driven by NodeRenderer, with Compose overlays on top
// (zoom and filmic toggles, mask hints, curves editor, eyedropper loupe).

@Composable
fun StageView(
    activePhoto: Photo?,
    selectedNode: Node? = null,
    lutContents: Map<String, String> = emptyMap(),
    onNodeUpdate: (Node) -> Unit = {},
    // Channel shown on the in-stage curves overlay.
    curveChannel: Int = 0,
    onCurveChannelChange: (Int) -> Unit = {},
    // True while the white-balance eyedropper owns the touch: hold-to-compare yields and
    // a drag samples the pixels under the finger into a loupe.
    eyedropperActive: Boolean = false,
    onPickWhiteBalance: (r: Float, g: Float, b: Float) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current

    // Write-once holder so Compose callbacks can read the GLSurfaceView without
    // re-running AndroidView's factory.
    val glViewRef = remember { arrayOfNulls<GLSurfaceView>(1) }

    // One renderer instance per StageView composition.
    val renderer = remember { NodeRenderer(ctx) }

    // Rebind callbacks/state each recomposition while the renderer + AndroidView identity
    // stay stable, so gesture handlers never go stale.
    val latestSelectedNode = rememberUpdatedState(selectedNode)
    val latestNodeUpdate = rememberUpdatedState(onNodeUpdate)
    val latestEyedropper = rememberUpdatedState(eyedropperActive)
    val latestPickWb = rememberUpdatedState(onPickWhiteBalance)
    val latestPhoto = rememberUpdatedState(activePhoto)
    // Decoded preview as an ImageBitmap for the loupe Canvas; survives recomposition.
    val previewBitmap = activePhoto?.preview
    // Re-created only when the preview bitmap object changes.
    val previewImage = remember(previewBitmap) { previewBitmap?.asImageBitmap() }
    // Eyedropper loupe sample, drawn by a Compose Canvas over the GLSurfaceView.
    val loupe = remember { mutableStateOf<LoupeData?>(null) }

    // UI mirrors of the renderer state (drive the zoom button and the filmic toggle).
    // Zoom state: >1f when zoomed in (pinch or zoom button).
    val zoom = remember { mutableFloatStateOf(1f) }
    // This mirror starts true and is only resynced from the renderer when the toggle is clicked.
    val filmic = remember { mutableStateOf(true) }

    // Mutable drag anchor — starts as zeros, assigned on every ACTION_DOWN.
    val lastTouch = remember { FloatArray(2) }
    // Anchor for linear-mask drag: image-percent position at ACTION_DOWN.
    val maskDragStart = remember { FloatArray(2) }

    val maskScale = remember { ZoomScaleListener(latestSelectedNode, latestNodeUpdate, renderer, glViewRef, zoom) }
    // ScaleGestureDetector built once per composition.
    // Reads latestSelectedNode directly so the callback stays current across edits.
    val scaleDetector = remember {
        ScaleGestureDetector(
            ctx,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // LocalNode pinch resizes the mask.
                    if (latestSelectedNode.value is LocalNode) return maskScale.onScale(detector)
                    // CropNode pinch: map zoom factor to zoom, clamped [1, 5]
                    val crop = latestSelectedNode.value as? CropNode
                    if (crop != null) {
                        // The crop pinch drives the crop zoom.
                        // Example: 4 × 1.5 = 6 is clamped to 5, and the value never goes below 1.
                        val newScale =
                            (crop.zoom * detector.scaleFactor).coerceIn(1f, 5f)
                        latestNodeUpdate.value(crop.copy(zoom = newScale))
                        glViewRef[0]?.requestRender()
                        return true
                    }
                    // Default: live zoom/pan uniforms. Pinch anchors where the fingers are (not
                    // the geometric centre): the focus stays a fixed point on the *original*, so
                    // the crop slides toward it smoothly instead of jumping.
                    val newZoom = (renderer.zoom * detector.scaleFactor).coerceIn(1f, 8f)
                    // Snapping below 1.08 to exactly 1 makes the `> 1f` zoomed tests treat
                    // near-fit as fit, so hold-to-compare and the "100%" label come back. Example:
                    // 1.05 → 1, 1.10 stays.
                    val snapped = if (newZoom < 1.08f) 1f else newZoom
                    val view = glViewRef[0]
                    // Without a measured view the zoom is still applied but no re-pan happens, so
                    // the focus point is not kept.
                    if (view != null && view.width > 0 && view.height > 0) {
                        // image/view aspect → aspect-fit mapping
                        val bmp = renderer.bitmap
                        // A missing bitmap or zero height falls back to aspect 1 instead of
                        // dividing by zero.
                        val imgAspect = if (bmp != null && bmp.height > 0)
                            bmp.width.toFloat() / bmp.height else 1f
                        val viewAspect = view.width.toFloat() / view.height
                        // Aspect-fit stretch on the letterboxed axis only. Example: view 1080×1920
                        // (0.5625) with a 1.5 image gives fitX = 1 and fitY = 1.5 / 0.5625 ≈ 2.67.
                        val fitX = max(1f, viewAspect / imgAspect)
                        val fitY = max(1f, imgAspect / viewAspect)
                        // focus in view-clip space (y-up, origin at centre)
                        val fx = (detector.focusX / view.width - 0.5f) * fitX
                        val fy = (0.5f - detector.focusY / view.height) * fitY
                        // stable image-normalised point currently under the focus
                        val ux = 0.5f + renderer.panX + fx / renderer.zoom
                        val uy = 0.5f + renderer.panY + fy / renderer.zoom
                        // re-pan so that point stays under the focus at the new zoom → smooth slide
                        renderer.panX = ux - 0.5f - fx / snapped
                        renderer.panY = uy - 0.5f - fy / snapped
                    }
                    // Zoom is committed only after the pan above has been derived from the old
                    // value.
                    renderer.zoom = snapped
                    zoom.floatValue = snapped
                    view?.requestRender()
                    return true
                }
            }
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorStage),
        contentAlignment = Alignment.Center
    ) {
        if (activePhoto == null) {
            Text(
                text = "NO PHOTO LOADED",
                style = jalvenexTypography.labelSmall,
                color = Color.Gray,
                modifier = Modifier.padding(16.dp)
            )
            // Returning here means none of the effects below run and no GLSurfaceView is created,
            // so glViewRef stays null until a photo exists.
            return@Box
        }

        // Load the preview and reset zoom whenever the photo or its preview changes,
        // so each photo starts fit-to-window.
        LaunchedEffect(activePhoto.id, activePhoto.preview) {
            renderer.bitmap = activePhoto.preview
            renderer.zoom = 1f
            renderer.panX = 0f
            renderer.panY = 0f
            zoom.floatValue = 1f
            glViewRef[0]?.requestRender()
        }

        // Track uploaded LUT content hashes to avoid re-uploading identical LUTs on every pipeline
        // change. Written on the GL thread and read here, so the map is a concurrent one.
        val uploadedLuts = remember { ConcurrentHashMap<String, Int>() }

        // Push the pipeline to the renderer whenever the node list changes, then request a
        // GL redraw.
        LaunchedEffect(activePhoto.pipeline) {
            renderer.pipeline = activePhoto.pipeline

            // Upload LUT data for new or changed LutNodes on the GL thread.
            val glView = glViewRef[0]
            val luts = activePhoto.pipeline.filterIsInstance<LutNode>()
            val pending = ArrayList<Pair<String, String>>()
            for (lut in luts) {
                // LutNodes without content or with empty content are skipped and never cached.
                val content = lutContents[lut.id] ?: continue
                if (content.isEmpty()) continue
                val cached = uploadedLuts[lut.id]
                // An equal hash counts as already uploaded. A missing entry (null) never equals an
                // Int, so a first-seen LUT is always queued.
                if (cached != content.hashCode()) {
                    pending.add(lut.id to content)
                }
            }
            // With no GL view yet, nothing is recorded in uploadedLuts, so every pending LUT is
            // retried on the next pipeline change.
            if (pending.isNotEmpty() && glView != null) {
                glView.queueEvent {
                    for ((id, content) in pending) {
                        // Each LUT is wrapped separately, so one failing upload doesn't stop the
                        // rest. The hash is stored only after setLutData returns, so a failed LUT
                        // is retried on the next pipeline change.
                        runCatching {
                            renderer.setLutData(id, content)
                            uploadedLuts[id] = content.hashCode()
                        }
                    }
                }
            }
            // A redraw is requested on every pipeline change, even when no LUT needed uploading.
            glView?.requestRender()
        } // end LaunchedEffect(activePhoto.pipeline)

        // Clear the mask preview whenever the selected node changes.
        LaunchedEffect(selectedNode?.id) {
            // Keyed on the node id, so edits to the same node keep the preview and a selection
            // change clears it.
            renderer.maskPreviewNodeId = null
            glViewRef[0]?.requestRender()
        }

        // BoxWithConstraints exposes the stage's measured dp size so the loupe can be
        // positioned (clamped) inside it.
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val stageW = maxWidth
            val stageH = maxHeight
            Box(modifier = Modifier.fillMaxSize()) {
                AndroidView(
                    // GLSurfaceView with GLES 3.0, rendered on demand by NodeRenderer.
                    factory = { context ->
                        GLSurfaceView(context).also { view ->
                            glViewRef[0] = view
                            // GLSurfaceView requires the client version before setRenderer, and
                            // setting renderMode needs the render thread that setRenderer starts,
                            // so these three calls must stay in this order.
                            view.setEGLContextClientVersion(3)
                            view.setRenderer(renderer)
                            view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

                            // ──────────────────────────────────────────────────────────────
                            // Combined touch listener: eyedropper, mask placement, crop/pan
                            // drag, hold-to-compare and pinch zoom. The scale detector sees
                            // every event first; single-finger handling follows below.
                            // ──────────────────────────────────────────────────────────────
                            view.setOnTouchListener { _, event ->
                                // Always feed the scale detector — it needs the full event stream
                                // (down → move → up) to detect gestures.
                                scaleDetector.onTouchEvent(event)
                                // Read after the scale detector has handled this event, so a zoom
                                // change from this same event is already reflected.
                                val zoomed = renderer.zoom > 1f

                                when (event.actionMasked) {
                                    MotionEvent.ACTION_DOWN -> {
                                        // Touch anchor for single-finger drag
                                        lastTouch[0] = event.x
                                        lastTouch[1] = event.y

                                        val maskNode = latestSelectedNode.value as? LocalNode
                                        // Precedence on touch-down: eyedropper first, then the
                                        // mask editor, then hold-to-compare only at fit zoom.
                                        if (latestEyedropper.value) {
                                            // Eyedropper: probe the pixel under the finger.
                                            sampleLoupe(latestPhoto, view, renderer, loupe, event.x, event.y)
                                        } else if (maskNode != null) {
                                            // LocalNode mask editor.
                                            renderer.maskPreviewNodeId = maskNode.id
                                            val uv = screenToImagePercent(
                                                latestPhoto, view, renderer, event.x, event.y
                                            )
                                            if (uv != null) {
                                                // Stable drag anchor for linear gradient preview
                                                maskDragStart[0] = uv.first
                                                maskDragStart[1] = uv.second
                                                // Radial/range: tap instantly places the centre.
                                                // Linear: set anchor; preview line follows finger.
                                                if (maskNode.maskType != "linear") {
                                                    latestNodeUpdate.value(maskNode.copy(
                                                        centerX = uv.first, centerY = uv.second
                                                    ))
                                                }
                                            }
                                            view.requestRender()
                                        } else if (!zoomed) {
                                            // Hold at 1× → hold-to-compare
                                            renderer.compareNodeId = latestSelectedNode.value?.id
                                            renderer.showOriginal = true
                                            view.requestRender()
                                        }
                                        // When zoomed: no compare-hold — pan/crop drag handled in MOVE
                                    }

                                    MotionEvent.ACTION_MOVE -> {
                                        if (latestEyedropper.value) {
                                            sampleLoupe(latestPhoto, view, renderer, loupe, event.x, event.y)
                                        } else if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                                            // Single-finger drag — mask, crop offset, or pan when zoomed
                                            val dx = event.x - lastTouch[0]; val dy = event.y - lastTouch[1]
                                            lastTouch[0] = event.x; lastTouch[1] = event.y
                                            // Clamping to at least 1 px keeps the divisions below
                                            // finite before layout.
                                            val w = view.width.coerceAtLeast(1).toFloat()
                                            val h = view.height.coerceAtLeast(1).toFloat()
                                            val maskNode = latestSelectedNode.value as? LocalNode
                                            if (maskNode != null) {
                                                val uv = screenToImagePercent(
                                                    latestPhoto, view, renderer, event.x, event.y
                                                )
                                                if (uv != null) {
                                                    if (maskNode.maskType == "linear") {
                                                        // Update gradient angle+radius from the dragged offset.
                                                        // Aspect-correct the delta before computing
                                                        // angle+length.
                                                        val bmp = latestPhoto.value?.preview
                                                        val imgAspect = if (bmp != null && bmp.height > 0)
                                                            bmp.width.toFloat() / bmp.height else 1f
                                                        val x0 = maskDragStart[0]
                                                        val y0 = maskDragStart[1]
                                                        // Scaling the x delta by the image aspect puts both
                                                        // axes in image-height percent units. Example: on a
                                                        // 3:2 image a 10-point x drag counts as 15.
                                                        val dx = (uv.first - x0) * imgAspect
                                                        val dy = uv.second - y0
                                                        val dist = hypot(dx, dy)
                                                        // Drags of 2 percent or less leave the node
                                                        // untouched, so a bare tap keeps the previous
                                                        // gradient.
                                                        if (dist > 2f) {
                                                            val angleDeg =
                                                                Math.toDegrees(atan2(dy, dx).toDouble())
                                                                    .toFloat()
                                                            // The centre is the midpoint of anchor and finger.
                                                            // Example (aspect 1): start (20, 50) and finger (60,
                                                            // 50) give centre (40, 50), radius 40, angle 0°.
                                                            // Radius is capped at 100.
                                                            latestNodeUpdate.value(maskNode.copy(
                                                                centerX = (x0 + uv.first) / 2f,
                                                                centerY = (y0 + uv.second) / 2f,
                                                                size = dist.coerceIn(2f, 100f),
                                                                angle = angleDeg
                                                            ))
                                                        }
                                                    } else {
                                                        // Radial / range: centre follows the finger.
                                                        latestNodeUpdate.value(maskNode.copy(
                                                            centerX = uv.first, centerY = uv.second
                                                        ))
                                                    }
                                                }
                                            } else if (latestSelectedNode.value is CropNode) {
                                                // Crop mode: drag moves the crop offset, clamped to ±100.
                                                // Leave compare mode so the drag shows the live result.
                                                renderer.showOriginal = false
                                                val crop = latestSelectedNode.value as CropNode
                                                // A full view-width drag moves the offset by 200,
                                                // which spans the whole −100..100 range. Example:
                                                // dragging right by w/4 lowers offsetX by 50. The x
                                                // delta is subtracted while y is added because
                                                // screen y grows downward.
                                                val newOX = (crop.offsetX - dx / w * 200f)
                                                    .coerceIn(-100f, 100f)
                                                val newOY = (crop.offsetY + dy / h * 200f)
                                                    .coerceIn(-100f, 100f)
                                                latestNodeUpdate.value(
                                                    crop.copy(offsetX = newOX, offsetY = newOY)
                                                )
                                            } else if (zoomed) {
                                                // Zoomed preview: drag pans the view.
                                                renderer.panX -= dx / (renderer.zoom * w)
                                                renderer.panY += dy / (renderer.zoom * h)
                                            }
                                            view.requestRender()
                                        }
                                    }

                                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                        if (latestEyedropper.value) {
                                            // Picker lifted → emit the sampled colour and close the loupe.
                                            val probe = loupe.value
                                            loupe.value = null
                                            // The loupe closes on both up and cancel, but a colour
                                            // is reported only on ACTION_UP with a sample present.
                                            if (event.actionMasked == MotionEvent.ACTION_UP && probe != null) {
                                                latestPickWb.value(probe.r, probe.g, probe.b)
                                            }
                                        } else {
                                            // Leave compare mode and drop the mask preview, then redraw.
                                            // ACTION_CANCEL covers an interrupted touch — without it
                                            // showOriginal sticks true.
                                            renderer.showOriginal = false
                                            // Both flags are reset on up and on cancel. Without
                                            // the cancel case an interrupted touch would leave the
                                            // original showing.
                                            renderer.maskPreviewNodeId = null
                                            view.requestRender()
                                        }
                                    }

                                    MotionEvent.ACTION_POINTER_UP -> {
                                        // The finger that stays becomes the drag anchor, so a
                                        // drag after a pinch does not jump.
                                        val stays = if (event.actionIndex == 0) 1 else 0
                                        lastTouch[0] = event.getX(stays)
                                        lastTouch[1] = event.getY(stays)
                                    }
                                }
                                // Always consume the event.
                                true
                            } // end setOnTouchListener
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view -> view.requestRender() }
                )

                // Reads the Compose mirror rather than renderer.zoom so the button label
                // recomposes when the zoom changes.
                val isZoomed = zoom.floatValue > 1f

                // Fit ↔ 100% zoom toggle, hidden while cropping.
                val selected = selectedNode
                if (selected !is CropNode) {
                    OutlinedButton(
                        onClick = {
                            // Zoomed in: back to fit. Otherwise step to roughly native pixels
                            // (2× when the sizes are unknown).
                            if (renderer.zoom > 1f) {
                                // Returning to fit also zeroes the pan. Stepping in keeps the
                                // current pan.
                                renderer.zoom = 1f; renderer.panX = 0f; renderer.panY = 0f
                            } else {
                                val bmp = activePhoto.preview
                                val view = glViewRef[0]
                                val imgPx = bmp?.width ?: 0
                                val viewPx = view?.width ?: 0
                                // Step to about one preview pixel per screen pixel. Example: a
                                // 4000 px preview in a 1000 px view gives 4×, capped at 8.
                                // Previews narrower than the view give 1, so the zoom does not
                                // change.
                                renderer.zoom = if (imgPx > 0 && viewPx > 0) {
                                    (imgPx.toFloat() / viewPx).coerceIn(1f, 8f)
                                } else 2f
                            }
                            zoom.floatValue = renderer.zoom
                            glViewRef[0]?.requestRender()
                        },
                        modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).height(30.dp),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, colorChromeHi),
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) {
                        val label = if (isZoomed) "FIT" else "100%"
                        Text(label, style = jalvenexTypography.labelSmall, color = colorAmber, fontSize = 9.sp)
                    }
                }

                // Floating filmic toggle (filmic vs clip) — only when not on Curves editor
                if (selectedNode !is CurvesNode) {
                    OutlinedButton(
                        onClick = {
                            renderer.filmicEnabled = !renderer.filmicEnabled
                            filmic.value = renderer.filmicEnabled
                            glViewRef[0]?.requestRender()
                        },
                        modifier = Modifier.align(Alignment.TopStart).padding(10.dp).height(30.dp),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, colorChromeHi),
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) {
                        val label = if (filmic.value) "FILMIC" else "CLIP"
                        val color = if (filmic.value) colorAmber else colorMuted
                        Text(label, style = jalvenexTypography.labelSmall, color = color, fontSize = 9.sp)
                    }
                }

                // Hint for the LocalNode mask editor.
                if (selectedNode is LocalNode) {
                    val hint = if (selectedNode.maskType == "linear") "DRAG FROM GRADIENT START TO END"
                               else "DRAG TO PLACE MASK • PINCH TO RESIZE"
                    Text(
                        text = hint,
                        style = jalvenexTypography.labelSmall,
                        color = colorMuted, fontSize = 8.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                    )
                }

                // Hold-to-compare hint, shown at fit zoom
                if (!isZoomed && selectedNode !is CurvesNode && selectedNode !is LocalNode) {
                    Text(
                        text = "HOLD STAGE TO COMPARE",
                        style = jalvenexTypography.labelSmall,
                        color = Color.White.copy(alpha = 0.35f),
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                    )
                }

                // ── Curves overlay ─────────────────────────────────────────────────────────
                // Channel tabs and a reset button along the top, the editor anchored at the bottom.
                val curvesSel = selectedNode as? CurvesNode
                if (curvesSel != null) {
                    // Channel tabs, plus a button that resets the active channel to a straight line.
                    Row(
                        modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CurveChannelTabs(curveChannel) { onCurveChannelChange(it) }
                        TextButton(
                            onClick = {
                                val linearReset = listOf(listOf(0f, 0f), listOf(1f, 1f))
                                val updated =
                                    when (curveChannel) {
                                        // Channel index: 0 is master, 1 red, 2 green, and any
                                        // other value blue. The same mapping is used in onChange
                                        // below.
                                        0 -> curvesSel.copy(master = linearReset)
                                        1 -> curvesSel.copy(r = linearReset)
                                        2 -> curvesSel.copy(g = linearReset)
                                        else -> curvesSel.copy(b = linearReset)
                                    }
                                latestNodeUpdate.value(updated)
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { Text("RESET") }
                    }

                    // Editor anchored at the bottom, full width.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        CurvesEditor(
                            master = curvesSel.master,
                            r = curvesSel.r,
                            g = curvesSel.g,
                            b = curvesSel.b,
                            onCurveChange = { ch, pts ->
                                val updated =
                                    when (ch) {
                                        0 -> curvesSel.copy(master = pts)
                                        1 -> curvesSel.copy(r = pts)
                                        2 -> curvesSel.copy(g = pts)
                                        else -> curvesSel.copy(b = pts)
                                    }
                                latestNodeUpdate.value(updated)
                            },
                            fillWidth = true,
                            canvasHeight = 240.dp,
                            showTabs = false,
                            channelOverride = curveChannel
                        )
                    }
                }

                // Eyedropper loupe over the photo.
                val lp = loupe.value
                // The loupe needs both a live sample and a decoded preview image.
                if (lp != null && previewImage != null) {
                    LoupeMagnifier(lp, previewImage, stageW, stageH)
                }
            } // end fillMaxSize Box
        } // end BoxWithConstraints
    } // end outer Box
    // Release the renderer when this StageView leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the renderer is released exactly once, when StageView leaves the
        // composition.
        onDispose {
            renderer.release()
        }
    }
}

// ── Loupe (eyedropper magnifier) ──────────────────────────────────────────────
// Samples a small block of the photo's preview under the finger and paints it
// magnified, placed just above the touch (clamped inside the stage) with a centre crosshair.

// One loupe sample: finger position, the preview pixel under it, and the
// averaged 5×5 patch colour (0..1) around that pixel.
private data class LoupeData(
    val fingerX: Float, val fingerY: Float,
    val bx: Int, val by: Int,
    val r: Float, val g: Float, val b: Float,
)

// Sample + average a 5×5 block of the renderer's preview under the finger into a loupe probe.
private fun sampleLoupe(
    latestPhoto: State<Photo?>, view: GLSurfaceView, renderer: NodeRenderer,
    loupe: MutableState<LoupeData?>, ex: Float, ey: Float,
) {
    /**
     * With no preview, or a touch outside the image, the function returns early and the previous
     * loupe sample stays shown.
     */
    val bmp = latestPhoto.value?.preview ?: return
    if (view.width <= 0 || view.height <= 0) return
    val imgAspect = bmp.width.toFloat() / bmp.height
    val viewAspect = view.width.toFloat() / view.height
    val fitX = max(1f, viewAspect / imgAspect)
    val fitY = max(1f, imgAspect / viewAspect)
    val z = renderer.zoom.coerceAtLeast(1f)
    val normX = 0.5f + renderer.panX + (ex / view.width - 0.5f) * fitX / z
    // normY runs down like the finger's y, and panY runs up, so the pan is taken off.
    val normY = 0.5f - renderer.panY + (ey / view.height - 0.5f) * fitY / z
    /**
     * Touches in the letterbox area fall outside 0..1 and are ignored rather than clamped to the
     * edge.
     */
    if (normX !in 0f..1f || normY !in 0f..1f) return
    val cx = (normX * (bmp.width - 1)).toInt().coerceIn(0, bmp.width - 1)
    /**
     * The row index is taken from 1 − normY, so it flips relative to normY.
     */
    val cy = ((1f - normY) * (bmp.height - 1)).toInt().coerceIn(0, bmp.height - 1)
    val radius = 2
    var sr = 0f; var sg = 0f; var sb = 0f; var cnt = 0
    /**
     * Radius 2 gives a 5×5 block. Out-of-bounds neighbours are clamped, so edge pixels repeat and
     * the count is always 25.
     */
    for (dy in -radius..radius) for (dx in -radius..radius) {
        val px = (cx + dx).coerceIn(0, bmp.width - 1)
        val py = (cy + dy).coerceIn(0, bmp.height - 1)
        val c = bmp.getPixel(px, py)
        sr += android.graphics.Color.red(c); sg += android.graphics.Color.green(c)
        sb += android.graphics.Color.blue(c); cnt++
    }
    if (cnt == 0) return
    /**
     * Channel sums are averaged, then scaled to 0..1. Example: 25 pixels at 255 give 1.0.
     */
    loupe.value = LoupeData(ex, ey, cx, cy, sr / cnt / 255f, sg / cnt / 255f, sb / cnt / 255f)
}

// Finger (ex, ey) → image-normalised (x, y) percent, 0..100, following the aspect-fit +
// pan/zoom mapping; used by the LocalNode drag-to-place editor. Returns null until a
// source bitmap + nonzero view exist.
private fun screenToImagePercent(
    latestPhoto: State<Photo?>, view: GLSurfaceView, renderer: NodeRenderer,
    ex: Float, ey: Float,
): Pair<Float, Float>? {
    val bmp = latestPhoto.value?.preview ?: return null
    if (view.width <= 0 || view.height <= 0) return null
    val imgAspect = bmp.width.toFloat() / bmp.height
    val viewAspect = view.width.toFloat() / view.height
    val fitX = max(1f, viewAspect / imgAspect)
    val fitY = max(1f, imgAspect / viewAspect)
    val z = renderer.zoom.coerceAtLeast(1f)
    val imgX = 0.5f + renderer.panX + (ex / view.width - 0.5f) * fitX / z
    // Percent y runs down and panY up, as in sampleLoupe.
    val imgY = 0.5f - renderer.panY + (ey / view.height - 0.5f) * fitY / z
    // Unlike sampleLoupe, positions outside the image are clamped to the nearest edge (0 or 100)
    // rather than rejected.
    return (imgX * 100f).coerceIn(0f, 100f) to (imgY * 100f).coerceIn(0f, 100f)
}

@Composable
private fun LoupeMagnifier(
    probe: LoupeData, image: ImageBitmap, stageW: Dp, stageH: Dp,
) {
    val density = LocalDensity.current
    val loupeSize = 128.dp
    // A 32×32 source block spread over 128 dp makes each source pixel about 4 dp wide.
    val half = 16                            // ±16 px source block (32×32 sample)
    val targetX = with(density) { probe.fingerX.toDp() }
    val targetY = with(density) { probe.fingerY.toDp() }
    // Magnifier top-left sits up-and-centred just above the finger, clamped inside the stage.
    val mx = (targetX - loupeSize / 2).coerceIn(0.dp, (stageW - loupeSize).coerceAtLeast(0.dp))
    val my = (targetY - loupeSize - 24.dp).coerceIn(0.dp, (stageH - loupeSize).coerceAtLeast(0.dp))
    Box(
        modifier = Modifier
            .offset(mx, my)
            .size(loupeSize)
            .clip(CircleShape)
            .background(Color.Black)
            .border(3.dp, Color.White, CircleShape)
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Sample a 32×32 block centred on the bitmap pixel under the finger and magnify it
            // across the whole loupe (nearest-neighbour, crisp), mirrored vertically about the centre.
            val srcSize = half * 2
            // Shifting the centre keeps the 32×32 block inside the image. Example: bx = 5 becomes
            // 16, so the block covers 0..31. coerceAtLeast keeps the range non-empty for images
            // under 33 px.
            val sx = probe.bx.coerceIn(half, (image.width - half - 1).coerceAtLeast(half))
            val sy = probe.by.coerceIn(half, (image.height - half - 1).coerceAtLeast(half))
            val ctr = Offset(size.width / 2f, size.height / 2f)
            // The vertical flip lives inside save/restore in a finally block, so it never leaks
            // into the crosshair drawn afterwards.
            drawContext.canvas.save()
            try {
                // Scaling y by −1 about the centre mirrors the patch vertically within the circle.
                drawContext.transform.scale(1f, -1f, ctr)
                drawImage(
                    image = image,
                    srcOffset = IntOffset(sx - half, sy - half), srcSize = IntSize(srcSize, srcSize),
                    dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    filterQuality = FilterQuality.None,
                )
            } finally {
                drawContext.canvas.restore()
            }
            // Centre crosshair marking the sampled pixel.
            val cx = size.width / 2f; val cy = size.height / 2f
            val ch = Color.White.copy(alpha = 0.5f)
            drawLine(ch, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1.dp.toPx())
            drawLine(ch, Offset(0f, cy), Offset(size.width, cy), strokeWidth = 1.dp.toPx())
            // Ring outlining the centre sampled pixel.
            val pixPx = size.width / srcSize
            drawCircle(Color.White, pixPx, Offset(cx, cy), style = Stroke(2.dp.toPx()))
        }
    }
}
