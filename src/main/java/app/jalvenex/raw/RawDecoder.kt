package app.jalvenex.raw

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native RAW decoder (JNI). Falls back to the standard Android decoder and then to the largest
 * embedded JPEG; fallback bitmaps are baked to the same GL orientation (rotate + flip).
 */
object RawDecoder {
    init { System.loadLibrary("rawdecode") }

    @JvmStatic private external fun decode(path: String, half: Boolean): Bitmap?
    @JvmStatic external fun metadata(path: String): IntArray?
    @JvmStatic external fun uploadF16(bitmap: Bitmap)
    @JvmStatic external fun decodeFloat(path: String): ByteBuffer?

    suspend fun decodeFile(path: String, half: Boolean = true): DecodedImage = withContext(Dispatchers.IO) {
        val bmp = decode(path, half)
            ?: standardImageFallback(path, half)   // native decode failed -> standard path
            ?: embeddedJpegFallback(path)          // last resort -> embedded JPEG
            ?: error("Could not decode: $path")
        DecodedImage(bmp, bmp.width, bmp.height)
    }

    /** Standard Android decode for formats BitmapFactory can read. */
    private fun standardImageFallback(path: String, half: Boolean): Bitmap? {
        // inSampleSize 2 halves each side, giving a quarter of the pixels.
        val opts = BitmapFactory.Options().apply { if (half) inSampleSize = 2 }
        val src = runCatching { BitmapFactory.decodeFile(path, opts) }.getOrNull() ?: return null
        return orientForGl(src, exifRotation(path))   // baked to GL orientation
    }

    /**
     * Any EXIF read failure, and the flip or transpose orientations, count as no rotation.
     */
    private fun exifRotation(path: String): Float = runCatching {
        when (ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }.getOrDefault(0f)

    /** Rotate + Y-flip so a standard (Y-down) bitmap matches the GL orientation. */
    private fun orientForGl(src: Bitmap, rotation: Float): Bitmap {
        val m = Matrix()
        m.postRotate(rotation)
        // The flip is post-applied, so it acts on the already rotated image in output space.
        m.postScale(1f, -1f)
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        // createBitmap can hand back the source itself, so recycle only when a separate bitmap
        // came back, or the result would be recycled.
        if (out !== src) src.recycle()
        return out
    }

    /** Brute-force largest JPEG (FFD8..FFD9) inside a file, decoded + oriented. Last-resort fallback. */
    private fun embeddedJpegFallback(path: String): Bitmap? {
        val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return null
        var bestStart = -1; var bestLen = 0
        var i = 0
        while (i < bytes.size - 3) {
            if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD8.toByte() && bytes[i + 2] == 0xFF.toByte()) {
                // Start the end-marker search past the FFD8 start marker.
                var j = i + 2
                while (j < bytes.size - 1) {
                    if (bytes[j] == 0xFF.toByte() && bytes[j + 1] == 0xD9.toByte()) { j += 2; break }
                    j++
                }
                val len = j - i
                // Segments of 4000 bytes or fewer are ignored, which skips tiny thumbnails and
                // stray marker matches.
                if (len > bestLen && len > 4000) { bestLen = len; bestStart = i }
                // Resume after this segment so JPEGs nested inside it are not scanned separately.
                // With no FFD9, j stops at the last byte and the segment runs to the file end.
                i = j
            } else i++
        }
        if (bestStart < 0) return null
        val slice = bytes.copyOfRange(bestStart, bestStart + bestLen)
        val bmp = BitmapFactory.decodeByteArray(slice, 0, slice.size) ?: return null
        return orientForGl(bmp, exifRotation(path))
    }

    /**
     * Decode for preview. Copies the URI content to a temp file in [cacheDir]
     * (the native decoder needs a file path), decodes it and deletes the temp file.
     */
    suspend fun decodeUri(uri: Uri, contentResolver: ContentResolver, cacheDir: File, half: Boolean = true): DecodedImage =
        withContext(Dispatchers.IO) {
            val tmp = File(cacheDir, "jalvenex_raw_${System.nanoTime()}")
            // Backup cleanup for when the process ends before the finally block deletes the file.
            tmp.deleteOnExit()
            try {
                contentResolver.openInputStream(uri)?.use { src -> tmp.outputStream().use { src.copyTo(it) } }
                    ?: error("Cannot open URI: $uri")
                decodeFile(tmp.absolutePath, half)
            } finally { tmp.delete() }
        }

    /** Image dimensions from the native decoder, or null. */
    suspend fun getMetadata(path: String): IntArray? = withContext(Dispatchers.IO) { metadata(path) }

    /**
     * Decode for export.
     *
     * Copies the URI to a temp file, reads its dimensions, and only full-res-decodes
     * if width*height fits [maxFullPixels]. Over the cap, or with unknown dimensions,
     * it falls back to a half-size decode.
     */
    suspend fun decodeUriForExport(uri: Uri, contentResolver: ContentResolver, cacheDir: File,
                                    maxFullPixels: Int): DecodedImage = withContext(Dispatchers.IO) {
        val tmp = File(cacheDir, "jalvenex_export_${System.nanoTime()}")
        tmp.deleteOnExit()
        try {
            contentResolver.openInputStream(uri)?.use { src -> tmp.outputStream().use { src.copyTo(it) } }
                ?: error("Cannot open URI: $uri")
            val dims = metadata(tmp.absolutePath)
            // Multiply as Long so large sensors cannot overflow Int. For example, 6000×4000 gives
            // 24,000,000 pixels, which against a cap of 20,000,000 selects the half-size decode.
            val pixels = if (dims != null) dims[0].toLong() * dims[1] else 0L
            // Null or non-positive dimensions give 0, so unknown sizes always take the cheaper
            // half-size path.
            val useHalf = pixels <= 0 || pixels > maxFullPixels
            decodeFile(tmp.absolutePath, half = useHalf)
        } finally {
            tmp.delete()
        }
    }
}
