// Stand-in for the device's GL thread and display under Robolectric, where GLSurfaceView's own
// thread never gets a surface: android.opengl.GLSurfaceView with one render thread of its own. The
// thread runs queued events (also before it has a context, as GLSurfaceView does), makes an EGL14
// context of the client version given on a pbuffer the size of the view, calls the renderer
// (onSurfaceCreated once per context, onSurfaceChanged at first and when the size changes,
// onDrawFrame for each request) and reads each frame back. The view shows its last frame as its
// background, under whatever the window draws over it, as the display composes a surface below
// its window.
package app.jalvenex.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
    @RealObject private lateinit var view: GLSurfaceView
    private val lock = Object()
    private val events = ArrayDeque<Runnable>()
    private var clientVersion = 1
    private var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    private var requested = true
    private var thread: Thread? = null

    /** The renderer the view was given. */
    var renderer: GLSurfaceView.Renderer? = null
        private set

    /** The last frame drawn, rows top-down. */
    @Volatile var frame: Bitmap? = null
        private set

    @Implementation fun setEGLContextClientVersion(version: Int) { clientVersion = version }

    @Implementation fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        view.background = FrameDrawable()
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> requestRender() }
        start()
    }

    @Implementation fun setRenderMode(mode: Int) = synchronized(lock) { renderMode = mode; lock.notifyAll() }

    @Implementation fun getRenderMode(): Int = renderMode

    @Implementation fun requestRender() = synchronized(lock) { requested = true; lock.notifyAll() }

    @Implementation fun queueEvent(event: Runnable) = synchronized(lock) { events.addLast(event); lock.notifyAll() }

    @Implementation fun onDetachedFromWindow() {
        val running = synchronized(lock) { thread.also { thread = null; lock.notifyAll() } }
        running?.join()
        reflector(GLSurfaceViewReflector::class.java, view).onDetachedFromWindow()
    }

    private fun start() = synchronized(lock) {
        val renderer = renderer!!
        thread = Thread({ render(renderer) }, "GLThread").apply { isDaemon = true; start() }
    }

    private fun render(renderer: GLSurfaceView.Renderer) {
        val me = Thread.currentThread()
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        var context = EGL14.EGL_NO_CONTEXT
        var surface = EGL14.EGL_NO_SURFACE
        var width = 0
        var height = 0
        try {
            while (true) {
                val event = synchronized(lock) {
                    while (thread === me && events.isEmpty() &&
                        !(view.width > 0 && view.height > 0 && (requested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) lock.wait()
                    if (thread !== me) return
                    events.removeFirstOrNull().also { if (it == null) requested = false }
                }
                if (event != null) { event.run(); continue }
                val w = view.width
                val h = view.height
                if (context == EGL14.EGL_NO_CONTEXT) {
                    val type = if (clientVersion >= 3) EGLExt.EGL_OPENGL_ES3_BIT_KHR else EGL14.EGL_OPENGL_ES2_BIT
                    EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, type, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE), 0, configs, 0, 1, IntArray(1), 0)
                    context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE), 0)
                }
                if (w != width || h != height) {
                    if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
                    surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, w, EGL14.EGL_HEIGHT, h, EGL14.EGL_NONE), 0)
                    EGL14.eglMakeCurrent(display, surface, surface, context)
                    if (width == 0) renderer.onSurfaceCreated(null, null)
                    renderer.onSurfaceChanged(null, w, h)
                    width = w
                    height = h
                }
                renderer.onDrawFrame(null)
                frame = readBack(w, h)
                view.postInvalidate()
            }
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
        }
    }

    private fun readBack(w: Int, h: Int): Bitmap {
        val pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.BIG_ENDIAN)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        // GL rows run bottom-up, a bitmap's top-down; RGBA bytes read as big-endian ints are RGBA.
        val rgba = pixels.asIntBuffer()
        val colors = IntArray(w * h) { i -> rgba[(h - 1 - i / w) * w + i % w].let { (it ushr 8) or (it shl 24) } }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888)
    }

    private inner class FrameDrawable : Drawable() {
        override fun draw(canvas: Canvas) {
            frame?.let { canvas.drawBitmap(it, null, bounds, null) }
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    @ForType(GLSurfaceView::class)
    internal interface GLSurfaceViewReflector {
        @Direct fun onDetachedFromWindow()
    }
}
