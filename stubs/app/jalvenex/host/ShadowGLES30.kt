// Stand-in for the device's GPU under Robolectric: the android.opengl.GLES30 calls of its own
// (3D textures) forwarded to Mesa's software renderer through LWJGL.
package app.jalvenex.host

import android.opengl.GLES30
import java.nio.Buffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLES30::class)
class ShadowGLES30 {
    companion object {
        @JvmStatic @Implementation fun glTexImage3D(target: Int, level: Int, internalformat: Int, width: Int, height: Int, depth: Int,
                                                    border: Int, format: Int, type: Int, pixels: Buffer?) =
            org.lwjgl.opengles.GLES30.nglTexImage3D(target, level, internalformat, width, height, depth, border, format, type,
                ShadowGLES20.address(pixels))
    }
}
