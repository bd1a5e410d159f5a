package app.jalvenex.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import app.jalvenex.TestMediaStore
import app.jalvenex.click
import app.jalvenex.freshStart
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.node
import app.jalvenex.setSlider
import app.jalvenex.settle
import app.jalvenex.writeImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val controller = freshStart().let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity = controller.get()
    private val vm = ViewModelProvider(activity)[MainViewModel::class.java]

    /** Imports a JPEG and a PNG through the import button and the document picker's result. */
    private fun importTwo() {
        settle()
        val before = vm.photos.value.size
        click("IMPORT")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val jpeg = Uri.fromFile(writeImage("red.jpg", Bitmap.CompressFormat.JPEG, Color.RED))
        val png = Uri.fromFile(writeImage("blue.png", Bitmap.CompressFormat.PNG, Color.BLUE))
        val result = Intent().apply { clipData = ClipData.newRawUri("", jpeg).apply { addItem(ClipData.Item(png)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        settle { vm.photos.value.size >= before + 2 && vm.gradedThumbs.value.keys.containsAll(vm.photos.value.map { it.id }) }
    }

    @Test
    fun startsWithNoPhoto() {
        settle()
        node("NO PHOTO LOADED")
    }

    @Test
    fun importPutsTwoCellsInTheGallery() {
        importTwo()
        node("red_jalvenex.jpg")
        node("blue_jalvenex.jpg")
        assertEquals(listOf(false, false), vm.photos.value.takeLast(2).map { it.isRaw })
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
        val kinds = vm.activePhoto.value!!.pipeline.map { it.id.substringBefore('_') }
        assertTrue(kinds.containsAll(ADDABLE_NODES.map { it.kind }))
    }

    @Test
    fun exportFromTheSheetInsertsAnImage() {
        val store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        importTwo()
        click("EXPORT")
        click("EXPORT IMAGE")
        settle { store.rows.values.any { it.getAsInteger(MediaStore.Images.Media.IS_PENDING) == 0 } }
        val row = store.rows.entries.last()
        val name = vm.activePhoto.value!!.name
        assertEquals(name, row.value.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val saved = BitmapFactory.decodeFile(store.fileOf(Uri.parse("content://media/external/images/media/${row.key}")).path)
        val px = saved.getPixel(10, 10)
        assertTrue(if (name.startsWith("red")) Color.red(px) > 200 else Color.blue(px) > 200)
    }
}
