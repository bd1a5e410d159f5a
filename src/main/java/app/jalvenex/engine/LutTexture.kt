/*
 * Parses the text of a .cube colour lookup table and turns it into one GLES 3.0 float texture. A
 * LUT_3D_SIZE file becomes a size³ 3D texture, and a LUT_1D_SIZE file becomes a 256×1 2D texture
 * resampled from its entries. upload runs release, then parseCube, then upload3D or upload1D, and
 * each of these records the handle, kind and size in the read-only properties. bind picks its
 * target from is3D, so it belongs after a successful upload, and every GL call needs the GL thread
 * with a current context.
 */
package app.jalvenex.engine

import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Loads .cube LUT files and uploads them as GLES texture.
 * Supports 3D LUT (LUT_3D_SIZE) and 1D LUT (LUT_1D_SIZE).
 */
class LutTexture {

    companion object {
        private const val TAG = "JALVENEX_LUT"
    }

    /**
     * GL texture name, or 0 when nothing is uploaded.
     */
    var texHandle: Int = 0
        private set
    /**
     * Decides whether bind uses GL_TEXTURE_3D or GL_TEXTURE_2D.
     */
    var is3D: Boolean = false
        private set
    /**
     * Edge length n of a 3D LUT, or 256 for a 1D LUT: the resampled width, not the file's
     * LUT_1D_SIZE.
     */
    var lutSize: Int = 0
        private set
    var isUploaded: Boolean = false
        private set

    /**
     * Upload a .cube file text content.
     * Call from GL thread.
     */
    fun upload(cubeText: String) {
        // Runs before parsing, so if parseCube throws, the earlier texture is already deleted and
        // isUploaded is false.
        release()
        val parsed = parseCube(cubeText)
        when (parsed) {
            is CubeData.Lut3D -> upload3D(parsed)
            is CubeData.Lut1D -> upload1D(parsed)
        }
    }

    /**
     * Bind the LUT texture to a texture unit.
     */
    fun bind(unit: Int = GLES30.GL_TEXTURE0) {
        GLES30.glActiveTexture(unit)
        // With nothing uploaded, texHandle is 0, which binds the default texture for the chosen
        // target.
        val target = if (is3D) GLES30.GL_TEXTURE_3D else GLES30.GL_TEXTURE_2D
        GLES30.glBindTexture(target, texHandle)
    }

    fun release() {
        if (isUploaded) {
            // Deletes only after a completed upload, and resets the handle and size so a later
            // bind sees nothing uploaded.
            GLES30.glDeleteTextures(1, intArrayOf(texHandle), 0)
            texHandle = 0
            lutSize = 0
            isUploaded = false
        }
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun upload3D(data: CubeData.Lut3D) {
        val n = data.size
        // Pack as [r,g,b, r,g,b, ...] for GL_FLOAT
        val buf = ByteBuffer.allocateDirect(n * n * n * 3 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        // The buffer holds n³ RGB triples at 4 bytes each, and parseCube hands over exactly n³·3
        // floats, so the put fills it. File order becomes texel order, with x varying fastest,
        // then y, then z.
        buf.put(data.values)
        // Rewinds so GL reads from the first float.
        buf.position(0)

        val tex = IntArray(1)
        GLES30.glGenTextures(1, tex, 0)
        texHandle = tex[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, texHandle)
        // Linear filtering interpolates between neighbouring lattice points, and clamping on S, T
        // and R keeps edge lookups from wrapping to the opposite side.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE)
        // The source data is 32-bit float and is stored at 16-bit float per channel.
        GLES30.glTexImage3D(
            GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB16F,
            n, n, n, 0, GLES30.GL_RGB, GLES30.GL_FLOAT, buf
        )
        // Unbinds so later GL_TEXTURE_3D calls do not change this LUT.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, 0)
        is3D     = true
        lutSize  = n
        isUploaded = true
        Log.i(TAG, "3D LUT uploaded: ${n}³")
    }

    private fun upload1D(data: CubeData.Lut1D) {
        // Resample to 256-entry 1D LUT
        val n = data.size
        val w = 256
        val rgbF32 = FloatArray(w * 3)
        for (i in 0 until w) {
            // Maps output entry i onto source positions 0..n-1. With n = 17, i = 128 gives t ≈
            // 8.03, i0 = 8 and frac ≈ 0.03.
            val t = i.toFloat() / (w - 1) * (n - 1)
            // Capping i0 at n-2 keeps i0+1 in range: at i = 255, t = 16, i0 = 15 and frac = 1, so
            // the last source entry is taken whole.
            val i0 = t.toInt().coerceAtMost(n - 2)
            val frac = t - i0
            for (c in 0..2) {
                // Linearly blends the two neighbouring source entries for each channel.
                rgbF32[i * 3 + c] = data.values[i0 * 3 + c] * (1 - frac) +
                                    data.values[(i0 + 1) * 3 + c] * frac
            }
        }
        // 32-bit float source data, stored as GL_RGB16F
        val buf = ByteBuffer.allocateDirect(w * 3 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        buf.put(rgbF32)
        buf.position(0)

        val tex = IntArray(1)
        GLES30.glGenTextures(1, tex, 0)
        texHandle = tex[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texHandle)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB16F,
            w, 1, 0, GLES30.GL_RGB, GLES30.GL_FLOAT, buf
        )
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        is3D     = false
        lutSize  = w
        isUploaded = true
        Log.i(TAG, "1D LUT uploaded (resampled to $w)")
    }

    // ── .cube parser ──────────────────────────────────────────────────────────

    private sealed class CubeData {
        /**
         * values holds interleaved r, g, b floats in file order.
         */
        data class Lut3D(val size: Int, val values: FloatArray) : CubeData() // size³ * 3
        data class Lut1D(val size: Int, val values: FloatArray) : CubeData() // size * 3
    }

    private fun parseCube(text: String): CubeData {
        var size3D = 0
        var size1D = 0
        val values = mutableListOf<Float>()

        // Lines are trimmed, and blank lines and # comments are skipped. Keywords match
        // case-insensitively through up, while their values are read from the original ln.
        for (line in text.lineSequence()) {
            val ln = line.trim()
            if (ln.isEmpty() || ln.startsWith('#')) continue
            val up = ln.uppercase()
            when {
                up.startsWith("TITLE")       -> {}
                up.startsWith("DOMAIN_")     -> {}
                // The size is the second whitespace-separated token, so a missing or non-integer
                // token throws.
                up.startsWith("LUT_3D_SIZE") -> size3D = ln.split(Regex("\\s+"))[1].toInt()
                up.startsWith("LUT_1D_SIZE") -> size1D = ln.split(Regex("\\s+"))[1].toInt()
                else -> {
                    val parts = ln.split(Regex("\\s+"))
                    // Any line with at least three tokens counts as data and extra tokens are
                    // ignored. If one of the first three is not a number, continue skips the whole
                    // line.
                    if (parts.size >= 3) {
                        val r = parts[0].toFloatOrNull() ?: continue
                        val g = parts[1].toFloatOrNull() ?: continue
                        val b = parts[2].toFloatOrNull() ?: continue
                        values.add(r); values.add(g); values.add(b)
                    }
                }
            }
        }

        return when {
            // When both sizes are given, the 3D size wins.
            size3D > 0 -> {
                val expected = size3D * size3D * size3D * 3
                require(values.size >= expected) {
                    "3D LUT data incomplete (got ${values.size}, need $expected)"
                }
                // Values beyond size³·3 are dropped, and too few make require throw
                // IllegalArgumentException.
                CubeData.Lut3D(size3D, values.take(expected).toFloatArray())
            }
            size1D > 0 -> {
                require(values.size >= size1D * 3) { "1D LUT data incomplete" }
                CubeData.Lut1D(size1D, values.take(size1D * 3).toFloatArray())
            }
            else -> throw IllegalArgumentException("Missing LUT_3D_SIZE / LUT_1D_SIZE in .cube file")
        }
    }
}
