package app.jalvenex

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper (and so Compose frames) until [done], while background work goes on. */
fun settle(timeoutMs: Long = 30_000, state: () -> String = { "" }, done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            return
        }
        Thread.sleep(10)
    }
    fail("Timed out waiting: ${state()}")
}

/**
 * Robolectric keeps shared preferences between tests: start each from none. AndroidX keeps the
 * view-model factory, with the first test's Application, in a static field: drop it. Accessibility
 * is on, for [semantics]. Robolectric's native graphics set up their JNI references on first use,
 * which must not happen on two threads at once: use them once here on the main thread.
 */
fun freshStart() {
    listOf("jalvenex_session", "jalvenex_recipes").forEach {
        RuntimeEnvironment.getApplication().getSharedPreferences(it, 0).edit().clear().commit()
    }
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager::class.java)).setEnabled(true)
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
}

/**
 * Every Compose semantics node in every window (activity and bottom sheets). Compose keeps the
 * semantics of changed nodes up to date only while accessibility is on: force it, as Compose's
 * test rule does.
 */
fun semantics(): List<SemanticsNode> {
    val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
    fun find(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it)) } else emptyList())
    return roots.flatMap(::find).onEach { it.forceAccessibilityForTesting(true) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
}

fun SemanticsNode.label(): String =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList<String>()).plus(
        config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).joinToString(" ")

fun node(label: String): SemanticsNode = semantics().firstOrNull { it.label() == label }
    ?: error("No node '$label' in ${semantics().map { it.label() }.filter { it.isNotBlank() }}")

/** Clicks the clickable node that holds [label] (or one of its ancestors). */
fun click(label: String) {
    var n: SemanticsNode? = node(label)
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    n!!.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

fun setSlider(label: String, value: Float) {
    semantics().first { it.label() == label && it.config.getOrNull(SemanticsActions.SetProgress) != null }
        .config[SemanticsActions.SetProgress].action!!.invoke(value)
    settle()
}

fun writeImage(name: String, format: Bitmap.CompressFormat, color: Int): File =
    File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(format, 95, it) }
    }

/**
 * A 64×48 DNG (RGGB, 16 bits): red on the left half, blue on the right. Only the TIFF basics,
 * DNGVersion, CFA pattern and AsShotNeutral.
 */
fun writeDng(file: File): File {
    val w = 64; val h = 48
    val entries = ArrayList<IntArray>() // tag, type, count, value-or-offset
    val extra = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
    val ifdEntries = 17
    val extraStart = 8 + 2 + ifdEntries * 12 + 4
    fun entry(tag: Int, type: Int, count: Int, value: Int) = entries.add(intArrayOf(tag, type, count, value))
    val neutralAt = extraStart + extra.position()
    repeat(3) { extra.putInt(1).putInt(1) }
    val stripAt = extraStart + 256
    entry(254, 4, 1, 0); entry(256, 3, 1, w); entry(257, 3, 1, h); entry(258, 3, 1, 16); entry(259, 3, 1, 1)
    entry(262, 3, 1, 32803); entry(271, 2, 4, 0x00747365); entry(273, 4, 1, stripAt); entry(277, 3, 1, 1)
    entry(278, 3, 1, h); entry(279, 4, 1, w * h * 2); entry(284, 3, 1, 1); entry(33421, 3, 2, 2 or (2 shl 16))
    entry(33422, 1, 4, 0 or (1 shl 8) or (1 shl 16) or (2 shl 24)); entry(50706, 1, 4, 1 or (4 shl 8))
    entry(50708, 2, 4, 0x00747365); entry(50728, 5, 3, neutralAt)
    val out = ByteBuffer.allocate(stripAt + w * h * 2).order(ByteOrder.LITTLE_ENDIAN)
    out.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8).putShort(entries.size.toShort())
    for ((tag, type, count, value) in entries.sortedBy { it[0] }) {
        out.putShort(tag.toShort()).putShort(type.toShort()).putInt(count)
        if (type == 3 && count == 1) out.putShort(value.toShort()).putShort(0) else out.putInt(value)
    }
    out.putInt(0)
    out.put(extra.array())
    for (y in 0 until h) for (x in 0 until w) {
        val site = (y % 2) * 2 + (x % 2) // 0 R, 1 and 2 G, 3 B
        val hot = if (x < w / 2) site == 0 else site == 3
        out.putShort((if (hot) 50000 else 3000).toShort())
    }
    file.writeBytes(out.array())
    return file
}

/** A MediaStore provider for tests: rows in memory, each image a real file. */
class TestMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private fun file(id: Long) = File(context!!.cacheDir, "media_$id")
    fun fileOf(uri: Uri) = file(ContentUris.parseId(uri))
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        file(id).createNewFile()
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values); return 1
    }
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor = MatrixCursor(arrayOf("_id"))
    override fun getType(uri: Uri) = "image/jpeg"
}
