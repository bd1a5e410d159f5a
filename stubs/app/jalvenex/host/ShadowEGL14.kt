// Stand-in for android.opengl.EGL14 under Robolectric: the context calls ExportRenderer (and a
// test's GL thread) make, on Mesa's surfaceless EGL through LWJGL. Android's EGL objects wrap
// the real handles. The GLES calls of a thread go to the context it made current.
package app.jalvenex.host

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLObjectHandle
import android.opengl.EGLSurface
import org.lwjgl.PointerBuffer
import org.lwjgl.egl.EGL10 as EGL
import org.lwjgl.egl.EGL12
import org.lwjgl.opengles.GLES
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(EGL14::class)
class ShadowEGL14 {
    companion object {
        private fun <T> wrap(type: Class<T>, handle: Long): T =
            ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, handle))

        /**
         * Copies from offset to the array's end without looking for EGL_NONE, whereas Android's
         * EGL14 throws IllegalArgumentException when the list does not contain it.
         */
        private fun attribs(list: IntArray?, offset: Int): IntArray? = list?.copyOfRange(offset, list.size)

        private val EGLObjectHandle?.h: Long get() = this?.nativeHandle ?: 0L

        @JvmStatic @Implementation fun _nativeClassInit() {
            EGL14::class.java.getField("EGL_NO_CONTEXT").set(null, wrap(EGLContext::class.java, 0L))
            EGL14::class.java.getField("EGL_NO_DISPLAY").set(null, wrap(EGLDisplay::class.java, 0L))
            EGL14::class.java.getField("EGL_NO_SURFACE").set(null, wrap(EGLSurface::class.java, 0L))
        }

        @JvmStatic @Implementation fun eglGetDisplay(displayId: Int): EGLDisplay =
            wrap(EGLDisplay::class.java, EGL.eglGetDisplay(displayId.toLong()))

        /**
         * A null major or minor array is skipped here, whereas Android's EGL14 throws
         * IllegalArgumentException for it.
         */
        @JvmStatic @Implementation fun eglInitialize(dpy: EGLDisplay, major: IntArray?, majorOffset: Int, minor: IntArray?, minorOffset: Int): Boolean {
            val ma = IntArray(1); val mi = IntArray(1)
            val ok = EGL.eglInitialize(dpy.h, ma, mi)
            major?.set(majorOffset, ma[0]); minor?.set(minorOffset, mi[0])
            return ok
        }

        @JvmStatic @Implementation fun eglChooseConfig(dpy: EGLDisplay, attribList: IntArray, attribOffset: Int, configs: Array<EGLConfig?>?,
                                                       configsOffset: Int, configSize: Int, numConfig: IntArray, numOffset: Int): Boolean {
            val found = PointerBuffer.allocateDirect(configSize.coerceAtLeast(1))
            val num = IntArray(1)
            val ok = EGL.eglChooseConfig(dpy.h, attribs(attribList, attribOffset), if (configs == null) null else found, num)
            numConfig[numOffset] = num[0]
            if (configs != null) for (i in 0 until minOf(num[0], configSize)) configs[configsOffset + i] = wrap(EGLConfig::class.java, found[i])
            return ok
        }

        @JvmStatic @Implementation fun eglCreateContext(dpy: EGLDisplay, config: EGLConfig, share: EGLContext?, attribList: IntArray?, offset: Int): EGLContext {
            EGL12.eglBindAPI(EGL12.EGL_OPENGL_ES_API)
            return wrap(EGLContext::class.java, EGL.eglCreateContext(dpy.h, config.h, share.h, attribs(attribList, offset)))
        }

        @JvmStatic @Implementation fun eglCreatePbufferSurface(dpy: EGLDisplay, config: EGLConfig, attribList: IntArray?, offset: Int): EGLSurface =
            wrap(EGLSurface::class.java, EGL.eglCreatePbufferSurface(dpy.h, config.h, attribs(attribList, offset)))

        @JvmStatic @Implementation fun eglMakeCurrent(dpy: EGLDisplay, draw: EGLSurface?, read: EGLSurface?, ctx: EGLContext?): Boolean {
            EGL12.eglBindAPI(EGL12.EGL_OPENGL_ES_API)
            val ok = EGL.eglMakeCurrent(dpy.h, draw.h, read.h, ctx.h)
            if (ok && ctx.h != 0L) GLES.createCapabilities() else GLES.setCapabilities(null)
            return ok
        }

        @JvmStatic @Implementation fun eglDestroySurface(dpy: EGLDisplay, surface: EGLSurface): Boolean = EGL.eglDestroySurface(dpy.h, surface.h)

        @JvmStatic @Implementation fun eglDestroyContext(dpy: EGLDisplay, ctx: EGLContext): Boolean = EGL.eglDestroyContext(dpy.h, ctx.h)
    }
}
