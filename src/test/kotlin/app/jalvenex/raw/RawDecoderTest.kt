/*
 * Checks RawDecoder and the raw import and export path against a 64×48 DNG made by writeDng, and
 * against a plain JPEG. The tests expect the DNG to decode red on the left and blue on the right,
 * and they check each decode by sampling the middle row at a quarter and three quarters of the
 * width. Two tests call the decoder directly inside runBlocking. The third goes through
 * MainViewModel from import to a JPEG exported into a test media store.
 */
package app.jalvenex.raw

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import app.jalvenex.TestMediaStore
import app.jalvenex.engine.model.ChannelSwapNode
import app.jalvenex.freshStart
import app.jalvenex.settle
import app.jalvenex.ui.MainViewModel
import app.jalvenex.writeDng
import app.jalvenex.writeImage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RawDecoderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written again for each test, since JUnit makes a new instance per test.
     */
    private val dng = writeDng(File(app.cacheDir, "test.dng"))

    private fun assertRedLeftBlueRight(bmp: Bitmap) {
        val left = bmp.getPixel(bmp.width / 4, bmp.height / 2)
        val right = bmp.getPixel(bmp.width * 3 / 4, bmp.height / 2)
        assertTrue("left ${Integer.toHexString(left)}", Color.red(left) > Color.blue(left) + 40)
        assertTrue("right ${Integer.toHexString(right)}", Color.blue(right) > Color.red(right) + 40)
    }

    @Test
    fun metadataAndDecodeFollowTheFile() = runBlocking {
        assertArrayEquals(intArrayOf(64, 48), RawDecoder.getMetadata(dng.path))
        // half = true halves each side, 64×48 to 32×24, and a raw decode comes back as RGBA_F16.
        val half = RawDecoder.decodeFile(dng.path, half = true)
        assertEquals(Bitmap.Config.RGBA_F16, half.bitmap.config)
        assertEquals(32, half.width); assertEquals(24, half.height)
        assertRedLeftBlueRight(half.bitmap)
        val full = RawDecoder.decodeFile(dng.path, half = false)
        assertEquals(64, full.width); assertEquals(48, full.height)
        assertRedLeftBlueRight(full.bitmap)
    }

    @Test
    fun jpegGoesThroughTheFallback() = runBlocking {
        val jpeg = writeImage("plain.jpg", Bitmap.CompressFormat.JPEG, Color.GREEN)
        // This is not a raw file, so the decoder's fallback returns an 8-bit ARGB_8888 bitmap at
        // the JPEG's own size.
        val decoded = RawDecoder.decodeFile(jpeg.path, half = false)
        assertEquals(Bitmap.Config.ARGB_8888, decoded.bitmap.config)
        assertEquals(48, decoded.width)
        assertTrue(Color.green(decoded.bitmap.getPixel(4, 4)) > 200)
    }

    @Test
    fun dngImportsAsRawAndExportsThroughThePipeline() {
        val store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        freshStart()
        val vm = MainViewModel(app)
        vm.addPhoto(Uri.fromFile(dng), app.contentResolver)
        settle { vm.photos.value.isNotEmpty() }
        val photo = vm.photos.value.single()
        assertTrue(photo.isRaw)
        // The display name is the source name with _jalvenex.jpg in place of the extension, so
        // test.dng gives test_jalvenex.jpg.
        assertEquals("test_jalvenex.jpg", photo.name)
        assertEquals(Bitmap.Config.RGBA_F16, photo.preview!!.config)
        assertRedLeftBlueRight(photo.preview!!)

        vm.addNode("chanswap")
        val swap = vm.activePhoto.value!!.pipeline.filterIsInstance<ChannelSwapNode>().single()
        vm.updateNode(swap.id, swap.copy(mode = "bgr"))
        var saved: String? = null
        // A null result becomes "failed", so settle also stops waiting when the export fails.
        vm.exportPhoto(vm.photos.value.single(), app.contentResolver, onProgress = {}, onComplete = { saved = it ?: "failed" })
        settle { saved != null }
        val file = store.fileOf(Uri.parse(saved))
        val jpeg = BitmapFactory.decodeFile(file.path)
        assertNotNull(jpeg)
        assertEquals(64, jpeg.width)
        // Red and blue swapped: blue on the left now.
        val left = jpeg.getPixel(16, 24)
        assertTrue(Integer.toHexString(left), Color.blue(left) > Color.red(left) + 40)
    }
}
