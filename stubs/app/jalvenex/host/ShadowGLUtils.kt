// Stand-in for android.opengl.GLUtils under Robolectric: a bitmap's pixels uploaded as RGBA bytes
// with glTexImage2D into the bound texture.
package app.jalvenex.host

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLUtils::class)
class ShadowGLUtils {
    companion object {
        @JvmStatic @Implementation fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
            val colors = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // ARGB colours to RGBA bytes: as little-endian ints that is ABGR.
            for (i in colors.indices) {
                val c = colors[i]
                colors[i] = (c and 0xFF00FF00.toInt()) or ((c shr 16) and 0xFF) or ((c and 0xFF) shl 16)
            }
            val pixels = ByteBuffer.allocateDirect(colors.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            pixels.asIntBuffer().put(colors)
            GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, bitmap.width, bitmap.height, border,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        }
    }
}
