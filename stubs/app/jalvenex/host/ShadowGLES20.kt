// Stand-in for the device's GPU under Robolectric: android.opengl.GLES20 (the calls the engine
// makes, also reached as GLES30.*) forwarded to Mesa's software renderer through LWJGL.
package app.jalvenex.host

import android.opengl.GLES20
import java.nio.Buffer
import org.lwjgl.opengles.GLES20 as GL
import org.lwjgl.system.MemoryUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLES20::class)
class ShadowGLES20 {
    companion object {
        internal fun address(buffer: Buffer?): Long = if (buffer == null) 0L else MemoryUtil.memAddress(buffer)

        @JvmStatic @Implementation fun glActiveTexture(texture: Int) = GL.glActiveTexture(texture)
        @JvmStatic @Implementation fun glBindTexture(target: Int, texture: Int) = GL.glBindTexture(target, texture)
        /**
         * An offset plus n past the array's end fails here with IndexOutOfBoundsException from
         * copyInto or copyOfRange, whereas Android's GLES20 throws IllegalArgumentException.
         */
        @JvmStatic @Implementation fun glGenTextures(n: Int, textures: IntArray, offset: Int) {
            val out = IntArray(n); GL.glGenTextures(out); out.copyInto(textures, offset)
        }
        @JvmStatic @Implementation fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) =
            GL.glDeleteTextures(textures.copyOfRange(offset, offset + n))
        @JvmStatic @Implementation fun glTexParameteri(target: Int, pname: Int, param: Int) = GL.glTexParameteri(target, pname, param)
        @JvmStatic @Implementation fun glTexImage2D(target: Int, level: Int, internalformat: Int, width: Int, height: Int,
                                                    border: Int, format: Int, type: Int, pixels: Buffer?) =
            GL.nglTexImage2D(target, level, internalformat, width, height, border, format, type, address(pixels))
        @JvmStatic @Implementation fun glGenFramebuffers(n: Int, framebuffers: IntArray, offset: Int) {
            val out = IntArray(n); GL.glGenFramebuffers(out); out.copyInto(framebuffers, offset)
        }
        @JvmStatic @Implementation fun glDeleteFramebuffers(n: Int, framebuffers: IntArray, offset: Int) =
            GL.glDeleteFramebuffers(framebuffers.copyOfRange(offset, offset + n))
        @JvmStatic @Implementation fun glBindFramebuffer(target: Int, framebuffer: Int) = GL.glBindFramebuffer(target, framebuffer)
        @JvmStatic @Implementation fun glFramebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) =
            GL.glFramebufferTexture2D(target, attachment, textarget, texture, level)
        @JvmStatic @Implementation fun glViewport(x: Int, y: Int, width: Int, height: Int) = GL.glViewport(x, y, width, height)
        @JvmStatic @Implementation fun glClearColor(r: Float, g: Float, b: Float, a: Float) = GL.glClearColor(r, g, b, a)
        @JvmStatic @Implementation fun glClear(mask: Int) = GL.glClear(mask)
        @JvmStatic @Implementation fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) =
            GL.nglReadPixels(x, y, width, height, format, type, address(pixels))

        @JvmStatic @Implementation fun glCreateShader(type: Int): Int = GL.glCreateShader(type)
        @JvmStatic @Implementation fun glShaderSource(shader: Int, source: String) = GL.glShaderSource(shader, source)
        @JvmStatic @Implementation fun glCompileShader(shader: Int) = GL.glCompileShader(shader)
        @JvmStatic @Implementation fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = GL.glGetShaderi(shader, pname)
        }
        @JvmStatic @Implementation fun glGetShaderInfoLog(shader: Int): String = GL.glGetShaderInfoLog(shader)
        @JvmStatic @Implementation fun glDeleteShader(shader: Int) = GL.glDeleteShader(shader)
        @JvmStatic @Implementation fun glCreateProgram(): Int = GL.glCreateProgram()
        @JvmStatic @Implementation fun glAttachShader(program: Int, shader: Int) = GL.glAttachShader(program, shader)
        @JvmStatic @Implementation fun glLinkProgram(program: Int) = GL.glLinkProgram(program)
        @JvmStatic @Implementation fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = GL.glGetProgrami(program, pname)
        }
        @JvmStatic @Implementation fun glGetProgramInfoLog(program: Int): String = GL.glGetProgramInfoLog(program)
        @JvmStatic @Implementation fun glUseProgram(program: Int) = GL.glUseProgram(program)
        @JvmStatic @Implementation fun glDeleteProgram(program: Int) = GL.glDeleteProgram(program)
        @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String): Int = GL.glGetUniformLocation(program, name)

        @JvmStatic @Implementation fun glUniform1i(location: Int, x: Int) = GL.glUniform1i(location, x)
        @JvmStatic @Implementation fun glUniform1f(location: Int, x: Float) = GL.glUniform1f(location, x)
        @JvmStatic @Implementation fun glUniform2f(location: Int, x: Float, y: Float) = GL.glUniform2f(location, x, y)
        @JvmStatic @Implementation fun glUniform4f(location: Int, x: Float, y: Float, z: Float, w: Float) = GL.glUniform4f(location, x, y, z, w)
        @JvmStatic @Implementation fun glUniform1fv(location: Int, count: Int, v: FloatArray, offset: Int) =
            GL.glUniform1fv(location, v.copyOfRange(offset, offset + count))
        @JvmStatic @Implementation fun glUniform3fv(location: Int, count: Int, v: FloatArray, offset: Int) =
            GL.glUniform3fv(location, v.copyOfRange(offset, offset + 3 * count))
        @JvmStatic @Implementation fun glUniformMatrix3fv(location: Int, count: Int, transpose: Boolean, v: FloatArray, offset: Int) =
            GL.glUniformMatrix3fv(location, transpose, v.copyOfRange(offset, offset + 9 * count))

        @JvmStatic @Implementation fun glVertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, ptr: Buffer) =
            GL.nglVertexAttribPointer(index, size, type, normalized, stride, address(ptr))
        @JvmStatic @Implementation fun glEnableVertexAttribArray(index: Int) = GL.glEnableVertexAttribArray(index)
        @JvmStatic @Implementation fun glDrawArrays(mode: Int, first: Int, count: Int) = GL.glDrawArrays(mode, first, count)
    }
}
