/*
 * Renders a photo through a node pipeline on the GLSurfaceView thread and supplies helpers for the
 * passes: crop geometry, bitmap upload, and per-node uniform setters that look each uniform up by
 * name in a given program. NodeRenderer holds volatile state written by the UI thread and keeps
 * one PipelinePasses per GL context. On each frame it uploads the bitmap only when its identity
 * changes, runs the pipeline with any skipped nodes left out, and draws the result to the view.
 * LUT texts are cached so a new surface gets them again, and release hands the passes to the next
 * frame for deletion.
 */
package app.jalvenex.engine

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import app.jalvenex.engine.model.HslNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.Node
import app.jalvenex.engine.model.SharpenNode
import app.jalvenex.raw.RawDecoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

// ── Full sensor + crop: aspect ratio → region that keeps the source aspect ──
fun cropRegion(aspect: String, zoom: Float, offX: Float, offY: Float, rotationDeg: Float, w: Int, h: Int): CropRegion {
        val srcA = w.toFloat() / h
        var baseSX = 1f; var baseSY = 1f
        // Base scales shrink one axis so the crop gets the target aspect. For "1:1" on 4000×3000,
        // srcA ≈ 1.33 and tA = 1, so baseSX = 0.75 and baseSY = 1. A ratio part that is not a
        // number counts as 1.
        if (aspect != "original" && aspect.contains(":")) {
            val p = aspect.split(":")
            val tA = (p[0].toFloatOrNull() ?: 1f) / (p[1].toFloatOrNull() ?: 1f)
            if (tA >= srcA) baseSY = (srcA / tA) else baseSX = (tA / srcA)
        }
        // Zoom below 1 counts as 1, and each scale stays within 0.05..1 of the source. Zoom 2 on
        // the example gives sx = 0.375 and sy = 0.5.
        val z = zoom.coerceAtLeast(1f)
        val sx = (baseSX / z).coerceIn(0.05f, 1f)
        val sy = (baseSY / z).coerceIn(0.05f, 1f)
        // Offsets from -1 to 1 slide the window between the edges. With sx = 0.375, offX 0 centres
        // it at ox = 0.3125, and offX 1 gives 0.625, which is 1 - sx.
        val ox = ((1f - sx) / 2f + offX.coerceIn(-1f, 1f) * (1f - sx) / 2f).coerceIn(0f, 1f - sx)
        val oy = ((1f - sy) / 2f + offY.coerceIn(-1f, 1f) * (1f - sy) / 2f).coerceIn(0f, 1f - sy)
        val rot = Math.toRadians(rotationDeg.toDouble()).toFloat()
        // auto-crop scale for the rotated region
        val aCrop = (w * sx) / (h * sy)
        // m is the crop's long side over its short side. For a square crop at 45°, autoCrop =
        // 1/(cos + sin) ≈ 0.707, and at 0° it is 1.
        val m = max(aCrop, 1f / aCrop)
        val autoCrop = 1f / (cos(abs(rot)) + sin(abs(rot)) * m)
        // Pixel sizes are truncated and kept at least 1.
        return CropRegion(sx, sy, ox, oy,
            (w * sx).toInt().coerceAtLeast(1), (h * sy).toInt().coerceAtLeast(1), rot, autoCrop)
    }

// ── texture helpers: RawDecoder for F16, GLUtils otherwise ───────────────
fun uploadBitmapTexture(bmp: Bitmap) {
        // RGBA_F16 bitmaps go through RawDecoder.uploadF16. GLUtils uploads the others into the
        // texture bound to GL_TEXTURE_2D, so the caller binds that texture first.
        if (bmp.config == Bitmap.Config.RGBA_F16) {
            RawDecoder.uploadF16(bmp)
        } else {
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0)
        }
    }

// ── uniform helpers ────────────────────────────────────────────────────

internal fun setGradeUniforms(
    shaderProgram: ShaderProgram, prog: Int, texelW: Float, texelH: Float, mix: Float,
    contrast: Float = 0f, saturation: Float = 0f, vibrance: Float = 0f, temperature: Float = 0f,
    tint: Float = 0f, highlights: Float = 0f, shadows: Float = 0f, whites: Float = 0f,
    blacks: Float = 0f, hue: Float = 0f, fade: Float = 0f, vignette: Float = 0f, sharpen: Float = 0f
) {
    // glUniform writes to the program in use, so prog must be bound. Exposure is always sent as 0
    // here, and every grade parameter left unset defaults to 0.
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uExposure"),     0f)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uContrast"),     contrast)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uSaturation"),   saturation)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uVibrance"),     vibrance)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uTemperature"),  temperature)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uTint"),         tint)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uHighlights"),   highlights)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uShadows"),      shadows)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uWhites"),       whites)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uBlacks"),       blacks)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uHue"),          hue)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uFade"),         fade)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uVignette"),     vignette)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uSharpen"),      sharpen)
    GLES30.glUniform2f(shaderProgram.uniform(prog, "uTexelSize"),    texelW, texelH)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMix"),          mix)
}

// ── film grain cell size ──
internal fun grainCellPx(sizePct: Float, heightPx: Int): Float =
    maxOf(1f, (sizePct / 100f * 1.5f + 0.5f) * (heightPx / 1080f))   // 0.5..2.0 px @ 1080px, scaled with resolution

// ── channel swap mode index ───────
internal fun channelSwapMode(mode: String): Float = when (mode) {
    "rbg" -> 3f; "grb" -> 2f; "brg" -> 5f; "gbr" -> 4f; "bgr" -> 1f; else -> 0f
}

/**
 * Passes the sharpen node's noise, texture and clarity values unchanged, along with the same
 * texel-size and mix uniform names the grade helper sets.
 */
internal fun setDetailUniforms(shaderProgram: ShaderProgram, prog: Int, node: SharpenNode, texelW: Float, texelH: Float, mix: Float) {
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uNoise"),       node.noise)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uTextureAmt"),  node.texture)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uClarity"),     node.clarity)
    GLES30.glUniform2f(shaderProgram.uniform(prog, "uTexelSize"),   texelW, texelH)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMix"),         mix)
}

internal fun setLocalUniforms(shaderProgram: ShaderProgram, prog: Int, node: LocalNode, width: Int, height: Int, mix: Float, maskPreview: Boolean = false) {
    // Booleans and the mask type become 0 or 1 floats, and any maskType other than "linear" gives
    // 0.
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMaskPreview"), if (maskPreview) 1f else 0f)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMaskType"),    if (node.maskType == "linear") 1f else 0f)
    // Centre and size are percentages scaled to 0..1, with Y flipped, so centerY 25 becomes 0.75.
    GLES30.glUniform2f(shaderProgram.uniform(prog, "uCenter"),      node.centerX / 100f, 1f - node.centerY / 100f)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uSize"),         node.size / 100f)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uFeather"),      node.feather / 100f)
    // Converts degrees to radians and flips the sign, so angle 90 gives -π/2.
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uAngle"),        -node.angle * (PI.toFloat() / 180f))  // CCW → CW
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uInvert"),       if (node.invert) 1f else 0f)
    // Height is kept at least 1 so the ratio never divides by zero.
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uAspect"),       width.toFloat() / height.coerceAtLeast(1))
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uExposure"),     node.exposure)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uSaturation"),   node.saturation)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uTemperature"),  node.temperature)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMix"),          mix)
}

internal fun setHslUniforms(shaderProgram: ShaderProgram, prog: Int, node: HslNode, mix: Float) {
    // Pads or truncates each band list to exactly 8 floats, with missing bands as 0, to fill the
    // 8-element arrays set from their [0] location.
    fun banded(v: List<Float>) = FloatArray(8) { i -> if (i in v.indices) v[i] else 0f }
    GLES30.glUniform1fv(shaderProgram.uniform(prog, "uHslHue[0]"), 8, banded(node.hue), 0)
    GLES30.glUniform1fv(shaderProgram.uniform(prog, "uHslSat[0]"), 8, banded(node.sat), 0)
    GLES30.glUniform1fv(shaderProgram.uniform(prog, "uHslLum[0]"), 8, banded(node.lum), 0)
    GLES30.glUniform1f(shaderProgram.uniform(prog, "uMix"),         mix)
}

/**
 * The stage renderer, driven by GLSurfaceView's thread: the active photo through its pipeline,
 * then the view pass (fit, [zoom], [panX]/[panY], FILMIC or CLIP). The UI thread sets the fields
 * and requests a render.
 */
class NodeRenderer(private val context: Context) : GLSurfaceView.Renderer {
    /**
     * The UI thread writes these fields, and onDrawFrame reads them on the GL thread.
     */
    @Volatile var bitmap: Bitmap? = null
    @Volatile var pipeline: List<Node> = emptyList()
    @Volatile var zoom = 1f
    @Volatile var panX = 0f
    @Volatile var panY = 0f
    /** The LocalNode whose mask is drawn instead of its effect. */
    @Volatile var maskPreviewNodeId: String? = null
    /** With [showOriginal], the node left out (every node when null). */
    @Volatile var compareNodeId: String? = null
    @Volatile var showOriginal = false
    @Volatile var filmicEnabled = true

    /**
     * Recreated in onSurfaceCreated and set to null by release.
     */
    private var passes: PipelinePasses? = null
    /** The cube text of each LUT node, loaded into every PipelinePasses made. */
    private val lutTexts = HashMap<String, String>()
    /**
     * Passes handed over by release, deleted at the start of the next frame on the GL thread.
     */
    @Volatile private var retired: PipelinePasses? = null
    /**
     * The bitmap currently held in srcTex, compared by identity to detect a new photo.
     */
    private var uploaded: Bitmap? = null
    private var srcTex = 0
    private var viewW = 1
    private var viewH = 1

    /**
     * A cached LUT text that fails to upload is dropped by runCatching, so the remaining LUTs and
     * surface creation go on.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new surface comes with a new context: earlier GL objects are gone with the old one.
        passes = PipelinePasses(context).also { p -> lutTexts.forEach { (id, text) -> runCatching { p.setLutData(id, text) } } }
        // Old texture names belong to the lost context, so they are forgotten rather than deleted,
        // and the next frame uploads the bitmap again.
        uploaded = null
        srcTex = 0
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Kept at least 1 so the viewport and the view pass never get a zero size.
        viewW = width.coerceAtLeast(1)
        viewH = height.coerceAtLeast(1)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Deletes passes retired by release while this thread's context is current.
        retired?.let { it.release(); retired = null }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(0, 0, viewW, viewH)
        // The clear comes before the early returns, so a frame with no passes or no bitmap still
        // shows the background.
        GLES30.glClearColor(0.043f, 0.043f, 0.047f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        val p = passes ?: return
        val bmp = bitmap ?: return
        // The same Bitmap object is not uploaded again, even if its pixels changed. A new one
        // replaces the old texture, which is deleted first.
        if (bmp !== uploaded) {
            if (srcTex != 0) GLES30.glDeleteTextures(1, intArrayOf(srcTex), 0)
            srcTex = p.uploadSource(bmp)
            uploaded = bmp
        }
        // Read once so the skip lambda sees one consistent pair for the whole frame. With
        // showOriginal and a null compareId every node is skipped; with an id, only that node is.
        val original = showOriginal
        val compareId = compareNodeId
        val out = p.run(srcTex, bmp.width, bmp.height, bmp.config == Bitmap.Config.RGBA_F16, pipeline,
            skip = { original && (compareId == null || it.id == compareId) }, maskPreviewNodeId = maskPreviewNodeId)
        // The pipeline output is drawn to the view first, then given back through recycle before
        // trim.
        p.view(out, viewW, viewH, zoom, panX, panY, filmicEnabled)
        p.recycle(out)
        p.trim()
    }

    /** Uploads a LUT node's .cube text, now or when the surface is created. Call on the GL thread. */
    fun setLutData(nodeId: String, cubeText: String) {
        // Cached before the upload so a later surface also receives it, replacing any earlier text
        // for the same id. A failing upload here reaches the caller.
        lutTexts[nodeId] = cubeText
        passes?.setLutData(nodeId, cubeText)
    }

    /**
     * Drops the GL objects. From any thread: the GL thread deletes them on its next frame, or they
     * go with the surface's context.
     */
    fun release() {
        // Only swaps references, so it makes no GL call. lutTexts is kept, so a new surface
        // reloads the LUTs.
        retired = passes
        passes = null
        uploaded = null
        srcTex = 0
    }
}
