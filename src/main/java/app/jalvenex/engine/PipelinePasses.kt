package app.jalvenex.engine

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30
import app.jalvenex.R
import app.jalvenex.engine.model.AdjustNode
import app.jalvenex.engine.model.Catalog
import app.jalvenex.engine.model.ChannelSwapNode
import app.jalvenex.engine.model.CropNode
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.FadeNode
import app.jalvenex.engine.model.GrainNode
import app.jalvenex.engine.model.HalationNode
import app.jalvenex.engine.model.HslNode
import app.jalvenex.engine.model.InputNode
import app.jalvenex.engine.model.LensNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.LookNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import app.jalvenex.engine.model.SharpenNode
import app.jalvenex.engine.model.VignetteNode
import app.jalvenex.ui.evalCurve
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An offscreen colour target: a texture with its framebuffer. */
internal class RenderTarget(val tex: Int, val fbo: Int, val width: Int, val height: Int, val isFloat: Boolean)

/**
 * The framebuffer passes of a pipeline, shared by the stage ([NodeRenderer]) and [ExportRenderer]
 * so that one pipeline renders the same everywhere. Call on a thread with a current GLES 3 context.
 */
internal class PipelinePasses(private val context: Context) {
    private val shaders = ShaderProgram(context)
    private val nodeLuts = HashMap<String, LutTexture>()
    private val assetLuts = HashMap<String, LutTexture?>()
    private val pool = ArrayList<RenderTarget>()
    /** Target sizes asked for since the last [trim]. */
    private val sizesInUse = HashSet<Triple<Int, Int, Boolean>>()
    private var curveTex = 0
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }

    private fun key(frag: Int) = ShaderProgram.ProgramKey(R.raw.quad_vert, frag)

    /** Parses and uploads a LUT node's .cube text. */
    fun setLutData(nodeId: String, cubeText: String) =
        nodeLuts.getOrPut(nodeId) { LutTexture() }.upload(cubeText)

    /** Uploads a bitmap into a new texture (RGBA_F16 through the native decoder). */
    fun uploadSource(bmp: Bitmap): Int {
        val tex = newTexture()
        uploadBitmapTexture(bmp)
        return tex
    }

    /**
     * Runs every enabled node of [pipeline] over the source texture, skipping those [skip] names.
     * An RGBA_F16 source holds linear light and is encoded to the working (sRGB) curve first.
     */
    fun run(
        srcTex: Int, width: Int, height: Int, linearSource: Boolean, pipeline: List<Node>,
        skip: (Node) -> Boolean = { false }, maskPreviewNodeId: String? = null,
    ): RenderTarget {
        var cur = pass(R.raw.copy_frag, srcTex, width, height) { prog ->
            GLES30.glUniform1f(shaders.uniform(prog, "uLinearIn"), if (linearSource) 1f else 0f)
        }
        for (node in pipeline) {
            if (!node.enabled || skip(node)) continue
            cur = apply(node, cur, maskPreviewNodeId == node.id)
        }
        return cur
    }

    private fun apply(node: Node, src: RenderTarget, maskPreview: Boolean): RenderTarget {
        val mix = node.intensity.coerceIn(0, 100) / 100f
        val w = src.width
        val h = src.height
        val tw = 1f / w
        val th = 1f / h
        return when (node) {
            is InputNode -> grade(src, mix) { prog ->
                val profile = Catalog.inputById(node.profileId)
                GLES30.glUniformMatrix3fv(shaders.uniform(prog, "uMatrix"), 1, false, profile.matrix, 0)
                GLES30.glUniform1f(shaders.uniform(prog, "uInputSat"), profile.sat)
            }
            is AdjustNode -> grade(src, mix) { prog ->
                setGradeUniforms(shaders, prog, tw, th, mix, saturation = node.saturation,
                    vibrance = node.vibrance, temperature = node.temperature, tint = node.tint, hue = node.hue)
                setGrain(prog, node.grain, grainCellPx(50f, h))
                if (node.hasCurve()) setCurves(prog, node.master, node.r, node.g, node.b)
            }
            is CurvesNode -> grade(src, mix) { prog ->
                setGradeUniforms(shaders, prog, tw, th, mix, highlights = node.highlights,
                    shadows = node.shadows, whites = node.whites, blacks = node.blacks)
                GLES30.glUniform1f(shaders.uniform(prog, "uExposure"), node.exposure)
                if (node.hasCurve()) setCurves(prog, node.master, node.r, node.g, node.b)
            }
            is FadeNode -> grade(src, mix) { prog -> setGradeUniforms(shaders, prog, tw, th, mix, fade = node.amount) }
            is VignetteNode -> grade(src, mix) { prog -> setGradeUniforms(shaders, prog, tw, th, mix, vignette = node.amount) }
            is GrainNode -> grade(src, mix) { prog -> setGrain(prog, node.amount, grainCellPx(node.size, h)) }
            is ChannelSwapNode -> grade(src, mix) { prog ->
                GLES30.glUniform1f(shaders.uniform(prog, "uSwapMode"), channelSwapMode(node.mode))
            }
            is SharpenNode -> {
                val sharpened = grade(src, mix) { prog -> setGradeUniforms(shaders, prog, tw, th, mix, sharpen = node.amount) }
                if (!node.hasDetailPass()) sharpened
                else pass(R.raw.detail_frag, sharpened) { prog -> setDetailUniforms(shaders, prog, node, tw, th, mix) }
            }
            is LensNode -> geometry(src, (w * node.squeezeFactor()).toInt().coerceAtLeast(1), h,
                CropRegion(1f, 1f, 0f, 0f, w, h, 0f, 1f), 0f, 0f)
            is CropNode -> {
                val region = cropRegion(node.aspect, node.zoom, node.offsetX / 100f, node.offsetY / 100f, node.rotation, w, h)
                geometry(src, region.pixelWidth, region.pixelHeight, region, node.perspectiveH / 100f, node.perspectiveV / 100f)
            }
            is LookNode -> {
                val look = Catalog.lookById(node.lookId)
                val lut = look.lutAssetPath?.let { path ->
                    assetLuts.getOrPut(path) {
                        runCatching { LutTexture().apply { upload(context.assets.open(path).bufferedReader().readText()) } }.getOrNull()
                    }
                }
                val base = if (lut != null) lutPass(src, lut, mix) else src
                val graded = pass(R.raw.look_frag, base) { prog ->
                    GLES30.glUniformMatrix3fv(shaders.uniform(prog, "uColorMatrix"), 1, false, look.colorMatrix, 0)
                    GLES30.glUniform3fv(shaders.uniform(prog, "uGamma"), 1, look.gamma, 0)
                    GLES30.glUniform3fv(shaders.uniform(prog, "uToneR"), 1, look.toneR, 0)
                    GLES30.glUniform1f(shaders.uniform(prog, "uLift"), look.lift)
                    GLES30.glUniform1f(shaders.uniform(prog, "uContrast"), look.contrast)
                    GLES30.glUniform1f(shaders.uniform(prog, "uWarmth"), look.warmth)
                    GLES30.glUniform1f(shaders.uniform(prog, "uSat"), look.sat)
                    GLES30.glUniform1f(shaders.uniform(prog, "uBw"), if (look.bw) 1f else 0f)
                    setGrain(prog, look.grain * 100f, grainCellPx(50f, h))
                    GLES30.glUniform1f(shaders.uniform(prog, "uMix"), mix)
                }
                // The look's halation runs as a halation node of that amount and default size and threshold.
                if (look.halation <= 0f) graded
                else apply(HalationNode(node.id, intensity = node.intensity, amount = look.halation * 100f), graded, false)
            }
            is LutNode -> nodeLuts[node.id]?.takeIf { it.isUploaded }?.let { lutPass(src, it, mix) } ?: src
            is HalationNode -> pass(R.raw.halation_frag, src) { prog ->
                GLES30.glUniform1f(shaders.uniform(prog, "uAmount"), node.amount)
                GLES30.glUniform1f(shaders.uniform(prog, "uSize"), node.size)
                GLES30.glUniform1f(shaders.uniform(prog, "uThreshold"), node.threshold)
                GLES30.glUniform2f(shaders.uniform(prog, "uTexelSize"), tw, th)
                GLES30.glUniform1f(shaders.uniform(prog, "uMix"), mix)
            }
            is HslNode -> pass(R.raw.hsl_frag, src) { prog -> setHslUniforms(shaders, prog, node, mix) }
            is LocalNode -> pass(R.raw.local_frag, src) { prog -> setLocalUniforms(shaders, prog, node, w, h, mix, maskPreview) }
        }
    }

    /** The grade program: every uniform starts at its neutral value, then [set] gives the node's. */
    private fun grade(src: RenderTarget, mix: Float, set: (Int) -> Unit) = pass(R.raw.grade_frag, src) { prog ->
        setGradeUniforms(shaders, prog, 1f / src.width, 1f / src.height, mix)
        GLES30.glUniformMatrix3fv(shaders.uniform(prog, "uMatrix"), 1, false, floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f), 0)
        GLES30.glUniform1f(shaders.uniform(prog, "uInputSat"), 1f)
        GLES30.glUniform1f(shaders.uniform(prog, "uSwapMode"), 0f)
        GLES30.glUniform1f(shaders.uniform(prog, "uHasCurve"), 0f)
        setGrain(prog, 0f, 1f)
        set(prog)
    }

    private fun setGrain(prog: Int, amount: Float, cellPx: Float) {
        GLES30.glUniform1f(shaders.uniform(prog, "uGrain"), amount)
        GLES30.glUniform1f(shaders.uniform(prog, "uGrainCell"), cellPx)
    }

    /** Master, R, G and B curves sampled into a 256×1 texture (A = master) on unit 3. */
    private fun setCurves(prog: Int, master: List<List<Float>>, r: List<List<Float>>, g: List<List<Float>>, b: List<List<Float>>) {
        val data = FloatArray(256 * 4)
        for (i in 0 until 256) {
            val x = i / 255f
            data[i * 4] = evalCurve(r, x)
            data[i * 4 + 1] = evalCurve(g, x)
            data[i * 4 + 2] = evalCurve(b, x)
            data[i * 4 + 3] = evalCurve(master, x)
        }
        val buf = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buf.put(data).position(0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        if (curveTex == 0) curveTex = newTexture() else GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, curveTex)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, 256, 1, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, buf)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glUniform1i(shaders.uniform(prog, "uCurve"), 3)
        GLES30.glUniform1f(shaders.uniform(prog, "uHasCurve"), 1f)
    }

    private fun lutPass(src: RenderTarget, lut: LutTexture, mix: Float) = pass(R.raw.lut_frag, src) { prog ->
        // 3D and 1D samplers sit on different units, as GLSL forbids two sampler types on one.
        lut.bind(if (lut.is3D) GLES30.GL_TEXTURE1 else GLES30.GL_TEXTURE2)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glUniform1i(shaders.uniform(prog, "uLut3D"), 1)
        GLES30.glUniform1i(shaders.uniform(prog, "uLut1D"), 2)
        GLES30.glUniform1f(shaders.uniform(prog, "uIs3D"), if (lut.is3D) 1f else 0f)
        GLES30.glUniform1f(shaders.uniform(prog, "uLutSize"), lut.lutSize.toFloat())
        GLES30.glUniform1f(shaders.uniform(prog, "uMix"), mix)
    }

    private fun geometry(src: RenderTarget, outW: Int, outH: Int, region: CropRegion, tiltH: Float, tiltV: Float) =
        pass(R.raw.geometry_frag, src.tex, outW, outH, release = src) { prog ->
            GLES30.glUniform4f(shaders.uniform(prog, "uCrop"), region.ox, region.oy, region.sx, region.sy)
            GLES30.glUniform1f(shaders.uniform(prog, "uRot"), region.rotation)
            GLES30.glUniform1f(shaders.uniform(prog, "uAutoCrop"), region.autoCropScale)
            GLES30.glUniform2f(shaders.uniform(prog, "uSrcSize"), src.width.toFloat(), src.height.toFloat())
            GLES30.glUniform2f(shaders.uniform(prog, "uPersp"), tiltH, tiltV)
        }

    /**
     * The view pass into the bound surface: aspect fit, zoom and pan in image-normalised units
     * (y up), then the FILMIC or CLIP display transform.
     */
    fun view(src: RenderTarget, viewW: Int, viewH: Int, zoom: Float, panX: Float, panY: Float, filmic: Boolean) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(0, 0, viewW, viewH)
        val imgAspect = src.width.toFloat() / src.height
        val viewAspect = viewW.toFloat() / viewH.coerceAtLeast(1)
        draw(R.raw.view_frag, src.tex) { prog ->
            GLES30.glUniform2f(shaders.uniform(prog, "uFit"), maxOf(1f, viewAspect / imgAspect), maxOf(1f, imgAspect / viewAspect))
            GLES30.glUniform1f(shaders.uniform(prog, "uZoom"), zoom.coerceAtLeast(1f))
            GLES30.glUniform2f(shaders.uniform(prog, "uPan"), panX, panY)
            GLES30.glUniform1f(shaders.uniform(prog, "uFilmic"), if (filmic) 1f else 0f)
        }
    }

    /** Copies [src] into an 8-bit target with rows flipped, so glReadPixels gives top-down rows. */
    fun output(src: RenderTarget): RenderTarget =
        pass(R.raw.copy_frag, src.tex, src.width, src.height, isFloat = false, release = src, flipY = true) { prog ->
            GLES30.glUniform1f(shaders.uniform(prog, "uLinearIn"), 0f)
        }

    private fun pass(frag: Int, src: RenderTarget, set: (Int) -> Unit) =
        pass(frag, src.tex, src.width, src.height, release = src, set = set)

    private fun pass(
        frag: Int, srcTex: Int, w: Int, h: Int, isFloat: Boolean = true, release: RenderTarget? = null,
        flipY: Boolean = false, set: (Int) -> Unit,
    ): RenderTarget {
        val out = acquire(w, h, isFloat)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, out.fbo)
        GLES30.glViewport(0, 0, w, h)
        draw(frag, srcTex, flipY) { prog ->
            GLES30.glUniform2f(shaders.uniform(prog, "uTexelSize"), 1f / w, 1f / h)
            set(prog)
        }
        release?.let { recycle(it) }
        return out
    }

    private fun draw(frag: Int, srcTex: Int, flipY: Boolean = false, set: (Int) -> Unit) {
        val prog = shaders.use(key(frag))
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, srcTex)
        GLES30.glUniform1i(shaders.uniform(prog, "uTex"), 0)
        GLES30.glUniform1f(shaders.uniform(prog, "uFlipY"), if (flipY) 1f else 0f)
        set(prog)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, quad)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun acquire(w: Int, h: Int, isFloat: Boolean): RenderTarget {
        sizesInUse += Triple(w, h, isFloat)
        val idx = pool.indexOfFirst { it.width == w && it.height == h && it.isFloat == isFloat }
        if (idx >= 0) return pool.removeAt(idx)
        val tex = newTexture()
        if (isFloat) {
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, w, h, 0, GLES30.GL_RGBA, GLES30.GL_HALF_FLOAT, null)
        } else {
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, w, h, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        }
        val fbo = IntArray(1)
        GLES30.glGenFramebuffers(1, fbo, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, tex, 0)
        return RenderTarget(tex, fbo[0], w, h, isFloat)
    }

    /** Gives a target back for reuse by later passes. */
    fun recycle(target: RenderTarget) { pool += target }

    /** At the end of a frame: frees the pooled targets of a size no pass asked for since the last call. */
    fun trim() {
        pool.removeAll { (Triple(it.width, it.height, it.isFloat) !in sizesInUse).also { stale -> if (stale) delete(it) } }
        sizesInUse.clear()
    }

    private fun delete(target: RenderTarget) {
        GLES30.glDeleteFramebuffers(1, intArrayOf(target.fbo), 0)
        GLES30.glDeleteTextures(1, intArrayOf(target.tex), 0)
    }

    private fun newTexture(): Int {
        val tex = IntArray(1)
        GLES30.glGenTextures(1, tex, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0])
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        return tex[0]
    }

    /** Deletes every GL object these passes made. */
    fun release() {
        pool.forEach(::delete)
        pool.clear()
        if (curveTex != 0) GLES30.glDeleteTextures(1, intArrayOf(curveTex), 0)
        curveTex = 0
        nodeLuts.values.forEach { it.release() }
        assetLuts.values.forEach { it?.release() }
        nodeLuts.clear(); assetLuts.clear()
        shaders.releaseAll()
    }
}
