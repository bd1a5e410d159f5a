// The host's part of starting the app under Robolectric (the device's launcher and system picker):
// builds and resumes MainActivity, hands the photo files named in -Dphotos to the view model as
// the picker hands their URIs, lets the main looper run until the stage has drawn the open photo,
// and writes a PNG of the window.
package app.jalvenex.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.jalvenex.ui.MainActivity
import app.jalvenex.ui.MainViewModel
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Native graphics set up their JNI references on first use: do that on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        val files = System.getProperty("photos", "").split(',').filter { it.isNotBlank() }.map { File(it).absoluteFile }
        files.forEach { vm.addPhoto(Uri.fromFile(it), activity.contentResolver) }
        fun stage(v: View): GLSurfaceView? = v as? GLSurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { stage(g.getChildAt(it)) } }
        val deadline = System.currentTimeMillis() + 60_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline &&
            (vm.isLoading.value || vm.photos.value.size < files.size || vm.gradedThumbs.value.size < vm.photos.value.size ||
                stage(activity.window.decorView)?.let { Shadow.extract<ShadowGLSurfaceView>(it).frame } == null && files.isNotEmpty()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val out = File(System.getProperty("screenshot", "target/jalvenex-start.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Jalvenex started: ${vm.photos.value.size} photo(s); screenshot at $out")
    }
}
