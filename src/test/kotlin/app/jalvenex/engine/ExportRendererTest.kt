/*
 * Renders small bitmaps through ExportRenderer and NodeRenderer on the GL that the host shadows
 * supply under Robolectric, and checks the colours that come out. Most tests build a 40×20 picture
 * in two colour bands and pass it to export with a node pipeline and LUT texts keyed by node id.
 * They then compare single pixels channel by channel within a tolerance. The last test makes its
 * own EGL context current, calls NodeRenderer's surface callbacks by hand, and reads pixels back
 * with glReadPixels.
 */
package app.jalvenex.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES30
import app.jalvenex.engine.model.CropNode
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.LensNode
import app.jalvenex.engine.model.LookNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportRendererTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** 40×20: the first rows (GL bottom) one colour, the last rows another. */
    private fun source(bottom: Int = Color.rgb(200, 60, 30), top: Int = Color.rgb(40, 90, 160)) =
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
            // Rows 0–9 get the bottom colour and rows 10–19 the top one. In the upright output,
            // row 15 lies in the bottom band and row 4 in the top band, which is where the tests
            // sample.
            for (y in 0 until 20) for (x in 0 until 40) setPixel(x, y, if (y < 10) bottom else top)
        }

    private fun render(pipeline: List<Node>, luts: Map<String, String> = emptyMap(), src: Bitmap = source()) =
        ExportRenderer(context).export(src, pipeline, luts)

    /**
     * Compares only the red, green and blue bytes and ignores alpha. Each byte may differ by at
     * most tolerance, so 0xC83C1E against 0xCA3C1E passes with the default of 3 because red is off
     * by 2.
     */
    private fun assertColor(expected: Int, actual: Int, tolerance: Int = 3) {
        for (shift in intArrayOf(16, 8, 0)) {
            val e = (expected shr shift) and 0xff
            val a = (actual shr shift) and 0xff
            assertTrue("expected ${Integer.toHexString(expected)} got ${Integer.toHexString(actual)}", kotlin.math.abs(e - a) <= tolerance)
        }
    }

    @Test
    fun emptyPipelineReturnsTheInputUpright() {
        val out = render(emptyList())
        assertEquals(40, out.width); assertEquals(20, out.height)
        // GL-oriented input: its first rows are the picture's bottom, which the export puts last.
        assertColor(Color.rgb(200, 60, 30), out.getPixel(5, 15))
        assertColor(Color.rgb(40, 90, 160), out.getPixel(5, 4))
    }

    @Test
    fun exposureBrightens() {
        val out = render(listOf(CurvesNode("c", exposure = 1f)))
        val before = Color.rgb(40, 90, 160)
        val after = out.getPixel(5, 4)
        assertTrue(Color.red(after) > Color.red(before) + 10 && Color.blue(after) > Color.blue(before) + 40)
    }

    @Test
    fun geometryNodesSetTheOutputSize() {
        // A 1:1 crop of 40×20 keeps the shorter side and gives 20×20. The lens node instead keeps
        // the height of 20 and widens the output to 64.
        val square = render(listOf(CropNode("k", aspect = "1:1")))
        assertEquals(20, square.width); assertEquals(20, square.height)
        val wide = render(listOf(LensNode("l", lensId = "saturn")))
        assertEquals(64, wide.width); assertEquals(20, wide.height)
    }

    @Test
    fun monochromeLookGivesEqualChannels() {
        val px = render(listOf(LookNode("m", lookId = "acros"))).getPixel(5, 4)
        assertEquals(Color.red(px).toFloat(), Color.green(px).toFloat(), 1f)
        assertEquals(Color.green(px).toFloat(), Color.blue(px).toFloat(), 1f)
    }

    /** A 3D LUT that swaps red and blue. */
    private val swapCube = "LUT_3D_SIZE 2\n" + (0 until 8).joinToString("\n") { i -> "${i shr 2 and 1} ${i shr 1 and 1} ${i and 1}" }

    @Test
    fun lutSwapsChannels() {
        // In .cube order red varies fastest, so entry i is red i and 1, green (i shr 1) and 1,
        // blue (i shr 2) and 1, and its output lists them as blue, green, red. Entry 1, pure red,
        // becomes 0 0 1, pure blue, so the top band (40, 90, 160) should come out as (160, 90,
        // 40).
        val out = render(listOf(LutNode("lut")), mapOf("lut" to swapCube))
        assertColor(Color.rgb(160, 90, 40), out.getPixel(5, 4), 4)
    }

    @Test
    fun zeroIntensityAndDisabledNodesLeaveTheInput() {
        val expected = Color.rgb(40, 90, 160)
        // Exposure 2 would change the top band a lot, so an unchanged colour shows that intensity
        // 0 and enabled = false each skip the node.
        assertColor(expected, render(listOf(CurvesNode("c", exposure = 2f, intensity = 0))).getPixel(5, 4))
        assertColor(expected, render(listOf(CurvesNode("c", exposure = 2f, enabled = false))).getPixel(5, 4))
    }

    @Test
    fun nodeRendererAppliesALutGivenBeforeItsSurfaceAndZooms() {
        // Makes a GLES 3 context current on an 80×40 pbuffer on this thread. The renderer's
        // callbacks, which a GLSurfaceView runs on its own GL thread, can then be called directly
        // here and their output read back.
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, 0x40, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE), 0, configs, 0, 1, IntArray(1), 0)
        val ctx = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 80, EGL14.EGL_HEIGHT, 40, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, surface, surface, ctx)
        val renderer = NodeRenderer(context)
        renderer.bitmap = source()
        renderer.filmicEnabled = false
        // GLSurfaceView runs queued events, such as the stage's LUT upload, before it has a surface.
        renderer.pipeline = listOf(LutNode("lut"))
        renderer.setLutData("lut", swapCube)
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 80, 40)
        // Draws a fresh frame before each read. glReadPixels counts y from the bottom, so y = 2
        // samples the lowest rows of the view, and only the RGB bytes are kept.
        fun pixel(x: Int, y: Int): Int {
            renderer.onDrawFrame(null)
            val buf = ByteBuffer.allocateDirect(4)
            GLES30.glReadPixels(x, y, 1, 1, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            return Color.rgb(buf.get(0).toInt() and 0xff, buf.get(1).toInt() and 0xff, buf.get(2).toInt() and 0xff)
        }
        // Zoom 1 fits the whole picture: the bottom rows show the GL-bottom colour, red and blue swapped.
        assertColor(Color.rgb(30, 60, 200), pixel(40, 2), 4)
        // Zoom 2 about the centre panned up by a quarter: only the top colour is in view.
        renderer.zoom = 2f
        // At zoom 2 the view covers half the picture's height. A pan of a quarter moves its centre
        // from half to three quarters of the height, so the view spans the upper half, which is
        // the top band with red and blue swapped.
        renderer.panY = 0.25f
        assertColor(Color.rgb(160, 90, 40), pixel(40, 2), 4)
        renderer.release()
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, ctx)
    }
}
