package app.jalvenex.engine

import android.content.Context
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES30
import app.jalvenex.engine.model.Node
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Renders a pipeline offscreen and reads the result back: gallery thumbs, look previews and the
 * export. Works on any thread: each call makes its own EGL context on a 1×1 pbuffer; calls run
 * one at a time, so thumbs, previews and exports don't compete for the GPU.
 */
class ExportRenderer(private val context: Context) {

    /** [bitmap] in GL orientation (as RawDecoder gives it); the result has rows top-down. */
    fun export(bitmap: Bitmap, pipeline: List<Node>, lutContents: Map<String, String>): Bitmap = synchronized(ExportRenderer::class.java) {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)) { "No EGL display" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attrs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "No EGL config" }
        val ctx = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        try {
            check(EGL14.eglMakeCurrent(display, surface, surface, ctx)) { "eglMakeCurrent failed" }
            val passes = PipelinePasses(context)
            try {
                lutContents.forEach { (id, text) -> if (text.isNotBlank()) runCatching { passes.setLutData(id, text) } }
                val src = passes.uploadSource(bitmap)
                val graded = passes.run(src, bitmap.width, bitmap.height, bitmap.config == Bitmap.Config.RGBA_F16, pipeline)
                val out = passes.output(graded)
                GLES30.glDeleteTextures(1, intArrayOf(src), 0)
                val pixels = ByteBuffer.allocateDirect(out.width * out.height * 4).order(ByteOrder.LITTLE_ENDIAN)
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, out.fbo)
                GLES30.glReadPixels(0, 0, out.width, out.height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
                passes.recycle(out)
                // RGBA bytes read as little-endian ints are ABGR: swap R and B into ARGB colours.
                val colors = IntArray(out.width * out.height)
                pixels.asIntBuffer().get(colors)
                for (i in colors.indices) {
                    val c = colors[i]
                    colors[i] = (c and 0xFF00FF00.toInt()) or ((c shr 16) and 0xFF) or ((c and 0xFF) shl 16)
                }
                return@synchronized Bitmap.createBitmap(colors, out.width, out.height, Bitmap.Config.ARGB_8888)
            } finally {
                passes.release()
            }
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, ctx)
        }
    }

    private companion object { const val EGL_OPENGL_ES3_BIT = 0x40 }
}
