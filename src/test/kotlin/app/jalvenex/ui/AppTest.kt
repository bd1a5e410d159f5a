/*
 * Drives MainActivity's Compose screen under Robolectric through clicks, slider moves and
 * synthetic touch events, then checks what MainViewModel holds and what the window draws. Each
 * test gets a new activity after freshStart and reads the same view model from the activity's
 * store. Most tests begin with importTwo, which answers the document picker's request with two
 * files. The stage is the GLSurfaceView in the view tree, and its NodeRenderer is reached through
 * ShadowGLSurfaceView so that zoom and pan can be set directly. The @After step closes the
 * activity so the main looper drains before the next test.
 */
package app.jalvenex.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Canvas
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.layout.boundsInWindow
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import app.jalvenex.TestMediaStore
import app.jalvenex.click
import app.jalvenex.freshStart
import app.jalvenex.engine.NodeRenderer
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.host.ShadowGLSurfaceView
import app.jalvenex.node
import app.jalvenex.setSlider
import app.jalvenex.settle
import app.jalvenex.writeImage
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * freshStart runs first through let, then the activity is built and taken through setup. JUnit
     * makes a new instance, and so a new activity, for each test.
     */
    private val controller = freshStart().let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity = controller.get()
    /**
     * Read from the activity's own ViewModelStore, so it is the instance stored there under the
     * default key.
     */
    private val vm = ViewModelProvider(activity)[MainViewModel::class.java]

    /**
     * Imports a JPEG (with camera EXIF) and a PNG through the import button and the document
     * picker's result, then opens the JPEG.
     */
    private fun importTwo() {
        settle()
        click("IMPORT")
        // The IMPORT click must have launched an ACTION_OPEN_DOCUMENT request, and the test
        // answers that same request below.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val jpegFile = writeImage("red.jpg", Bitmap.CompressFormat.JPEG, Color.RED)
        // Camera make and model are written into the JPEG; the export test expects to find them
        // again in the saved file.
        ExifInterface(jpegFile.path).apply { setAttribute(ExifInterface.TAG_MAKE, "Jalvenex"); setAttribute(ExifInterface.TAG_MODEL, "T1") }.saveAttributes()
        val jpeg = Uri.fromFile(jpegFile)
        val png = Uri.fromFile(writeImage("blue.png", Bitmap.CompressFormat.PNG, Color.BLUE))
        val result = Intent().apply { clipData = ClipData.newRawUri("", jpeg).apply { addItem(ClipData.Item(png)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        settle(state = { "${vm.photos.value.size} photos, ${vm.gradedThumbs.value.size} thumbs" }) {
            vm.photos.value.size == 2 && vm.gradedThumbs.value.keys.containsAll(vm.photos.value.map { it.id }) }
        // Kept by reference, so the wait below ends only once selectPhoto has set a different
        // preview object.
        val before = vm.photos.value.first { it.uri == jpeg }.preview
        vm.selectPhoto(vm.photos.value.indexOfFirst { it.uri == jpeg })
        // Opening a photo decodes its preview again, and a new preview puts the stage back to fit.
        settle { vm.activePhoto.value?.preview !== before }
    }

    private fun stage(): GLSurfaceView {
        // Depth-first search of the view tree that returns the first GLSurfaceView it finds;
        // stage() throws if there is none.
        fun find(v: View): GLSurfaceView? = v as? GLSurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /** The colour at the stage's centre in a picture of the window. */
    private fun stageCentre(): Int {
        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        val stage = stage()
        val at = IntArray(2).also { stage.getLocationInWindow(it) }
        return shot.getPixel(at[0] + stage.width / 2, at[1] + stage.height / 2)
    }

    /** One event of fingers [firstId], [firstId] + 1, ... at [xs] on the stage's middle row. */
    private fun fingersOnStage(action: Int, vararg xs: Float, firstId: Int = 0) {
        val stage = stage()
        // Pointer ids count up from firstId, and every finger sits on the stage's middle row. Down
        // time and event time are 0, and coordinates are in the stage's own frame.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = firstId + it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = stage.height / 2f } }
        stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        settle()
    }

    private fun touchStage(action: Int) = fingersOnStage(action, stage().width / 2f)

    /** A finger on the window at [x], [y] (pixels); Compose reads the event's time. */
    private fun finger(action: Int, x: Float, y: Float) {
        // Unlike fingersOnStage, this event goes to the decor view, so x and y are window pixels.
        val now = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        settle()
    }

    /**
     * Compose's UI dispatcher outlives the test, and Robolectric drops what is left in the main
     * looper: close the activity and let the looper run dry, or later tests' screens stop updating.
     */
    @After
    fun closeActivity() {
        controller.pause().stop().destroy()
        settle()
    }

    @Test
    fun startsWithNoPhoto() {
        settle()
        node("NO PHOTO LOADED")
    }

    @Test
    fun importPutsTwoCellsInTheGallery() {
        importTwo()
        // Each name is the source name with _jalvenex.jpg added, so blue.png also shows as
        // blue_jalvenex.jpg.
        node("red_jalvenex.jpg")
        node("blue_jalvenex.jpg")
        assertEquals(listOf(false, false), vm.photos.value.map { it.isRaw })
    }

    @Test
    fun stageShowsTheGradedPhotoAndHoldShowsTheOriginal() {
        importTwo()
        settle { Color.red(stageCentre()) > 200 }
        click("CURVES")
        // Exposure -2 darkens the red photo until red at the stage centre drops below 150.
        // Touching the stage shows the original, above 200, and lifting the finger brings the
        // grade back.
        setSlider("EXPOSURE EV", -2f)
        click("CURVES")
        settle { Color.red(stageCentre()) < 150 }
        touchStage(MotionEvent.ACTION_DOWN)
        settle { Color.red(stageCentre()) > 200 }
        touchStage(MotionEvent.ACTION_UP)
        settle { Color.red(stageCentre()) < 150 }
    }

    @Test
    fun maskTapOnAZoomedAndPannedStageLandsOnThePixelShown() {
        importTwo()
        click("ADD NODE")
        click("ADD LOCAL")
        // As a pinch to 2× and a drag that shows the upper part of the picture leave them.
        val renderer = Shadow.extract<ShadowGLSurfaceView>(stage()).renderer as NodeRenderer
        // At zoom 2 the view shows half the picture each way. A pan of a quarter moves its centre
        // up from 50% to 25% from the top, so a tap at the stage centre should put the mask at 50,
        // 25.
        renderer.zoom = 2f
        renderer.panY = 0.25f
        touchStage(MotionEvent.ACTION_DOWN)
        touchStage(MotionEvent.ACTION_UP)
        val mask = vm.activePhoto.value!!.pipeline.filterIsInstance<LocalNode>().single()
        assertEquals(50f, mask.centerX, 1f)
        assertEquals(25f, mask.centerY, 1f)
    }

    @Test
    fun dragOnAZoomedStageAfterAPinchPansFromTheFingerThatStays() {
        importTwo()
        val stage = stage()
        val renderer = Shadow.extract<ShadowGLSurfaceView>(stage).renderer as NodeRenderer
        renderer.zoom = 2f
        val w = stage.width.toFloat()
        fingersOnStage(MotionEvent.ACTION_DOWN, w / 4)
        // Finger 1 goes down at pointer index 1. The POINTER_UP carries no index bits, so pointer
        // index 0 (finger 0) lifts and finger 1 stays.
        fingersOnStage(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4, w * 3 / 4)
        fingersOnStage(MotionEvent.ACTION_POINTER_UP, w / 4, w * 3 / 4)
        fingersOnStage(MotionEvent.ACTION_MOVE, w * 3 / 4 + 10, firstId = 1)
        // Finger 1 moves 10 px right, and the pan changes by minus that distance over zoom times
        // stage width. With w = 1000, that is -10 / 2000 = -0.005.
        assertEquals(-10f / (2f * w), renderer.panX, 1e-4f)
    }

    @Test
    fun curveCanvasAddsAPointOnATapAndKeepsADraggedPointBetweenCloseNeighbours() {
        importTwo()
        click("CURVES")
        val hint = node("TAP TO ADD · DRAG TO MOVE · DRAG OFF EDGE TO REMOVE")
        // The hint's parent is the editor column. Its window bounds give x directly, and y is
        // flipped across the canvas height so that curve y 1 lands on the canvas top.
        val editor = hint.layoutInfo.parentInfo!!.coordinates.boundsInWindow()
        // The editor's column holds the canvas and, below it, the hint (padding included).
        val canvasHeight = editor.height - hint.layoutInfo.height
        fun at(action: Int, x: Float, y: Float) = finger(action, editor.left + x * editor.width, editor.top + (1 - y) * canvasHeight)
        fun curves() = vm.activePhoto.value!!.pipeline.filterIsInstance<CurvesNode>().single()
        at(MotionEvent.ACTION_DOWN, 0.3f, 0.9f)
        at(MotionEvent.ACTION_UP, 0.3f, 0.9f)
        // A tap at (0.3, 0.9) adds a point. It comes after (0, 0), so master[1] rounded to two
        // decimals must be that point.
        assertEquals(listOf(0.3f, 0.9f), curves().master[1].map { (it * 100).roundToInt() / 100f })
        // Three points within 0.02 of each other in x, as taps far apart in y leave them.
        vm.updateNode(curves().id, curves().copy(master = listOf(listOf(0f, 0f), listOf(0.5f, 0.8f), listOf(0.505f, 0.2f), listOf(0.51f, 0.8f), listOf(1f, 1f))))
        settle()
        // The middle point at x 0.505 is dragged in five steps to (0.605, 0.4). Its x must stay
        // between its neighbours' 0.5 and 0.51, while its y follows the finger.
        at(MotionEvent.ACTION_DOWN, 0.505f, 0.2f)
        for (step in 1..5) at(MotionEvent.ACTION_MOVE, 0.505f + step * 0.02f, 0.2f + step * 0.04f)
        at(MotionEvent.ACTION_UP, 0.605f, 0.4f)
        val dragged = curves().master[2]
        assertTrue("$dragged", dragged[0] in 0.5f..0.51f)
        assertEquals(0.4f, dragged[1], 0.02f)
    }

    @Test
    fun selectedNodeShowsItsEditorAndSlidersEditIt() {
        importTwo()
        click("CURVES")
        setSlider("EXPOSURE EV", 1f)
        val curves = vm.activePhoto.value!!.pipeline.filterIsInstance<CurvesNode>().single()
        assertEquals(1f, curves.exposure, 0.01f)
        assertTrue(vm.canUndo.value)
    }

    @Test
    fun addMenuAddsEveryKind() {
        importTwo()
        for (entry in ADDABLE_NODES) {
            click("ADD NODE")
            click("ADD ${entry.label}")
        }
        // The input node goes first, the others after the import pipeline (adjust, curves).
        val kinds = vm.activePhoto.value!!.pipeline.map { it.id.substringBefore('_') }
        // Node ids start with their kind before '_', so the ids give the order. The input kind is
        // dropped from the menu list because it goes first, not last.
        assertEquals(listOf("input", "adjust", "curves") + ADDABLE_NODES.map { it.kind }.filter { it != "input" }, kinds)
    }

    @Test
    fun exportFromTheSheetInsertsAnImageWithTheSourceExif() {
        val store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        importTwo()
        click("EXPORT")
        click("EXPORT IMAGE")
        // The export is finished once its row's IS_PENDING is 0. That row's key builds the content
        // URI that the test store maps to a file.
        settle { store.rows.values.any { it.getAsInteger(MediaStore.Images.Media.IS_PENDING) == 0 } }
        val row = store.rows.entries.single()
        assertEquals("red_jalvenex.jpg", row.value.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val saved = store.fileOf(Uri.parse("content://media/external/images/media/${row.key}"))
        assertTrue(Color.red(BitmapFactory.decodeFile(saved.path).getPixel(10, 10)) > 200)
        val exif = ExifInterface(saved.path)
        // Make and model are copied from the source, and the software tag is set to the value
        // checked here.
        assertEquals(listOf("Jalvenex", "T1", "anoma"),
            listOf(ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE).map { exif.getAttribute(it) })
    }
}
