/*
 * Builds GL programs from pairs of raw-resource shader sources, caches each by its pair, and
 * caches uniform locations per program on first lookup. get and use reach compile only on a cache
 * miss; compile reads both sources, compiles, links, then frees the shader objects. Every method
 * issues GLES30 calls, so it needs a thread with a current GL context, and releaseAll needs that
 * same context to delete anything.
 */
package app.jalvenex.engine

import android.content.Context
import android.opengl.GLES30
import android.util.Log

/**
 * Loads, compiles and caches GLSL programs from raw resources, with
 * uniform-location caching.
 */
class ShaderProgram(private val context: Context) {

    /**
     * Equality covers both ids in order, so swapping the vertex and fragment ids makes a separate
     * key and program.
     */
    data class ProgramKey(val vertResId: Int, val fragResId: Int)

    private val cache = HashMap<ProgramKey, Int>()
    /**
     * Keyed by program handle; releaseAll clears it together with cache, so a later program given
     * the same handle number cannot pick up stale locations.
     */
    private val uniforms = HashMap<Int, HashMap<String, Int>>()

    /**
     * A failed build returns 0 and getOrPut stores that 0 too, so the pair is not rebuilt until
     * releaseAll empties the cache.
     */
    fun get(key: ProgramKey): Int = cache.getOrPut(key) { compile(key) }

    fun get(vertResId: Int, fragResId: Int) = get(ProgramKey(vertResId, fragResId))

    /**
     * Binds the program, building it on first use, and returns the handle for uniform lookups; a 0
     * handle makes glUseProgram unbind instead.
     */
    fun use(key: ProgramKey): Int {
        val prog = get(key)
        GLES30.glUseProgram(prog)
        return prog
    }

    /** Cached uniform location. */
    fun uniform(prog: Int, name: String): Int = uniforms.getOrPut(prog) { HashMap() }
        .getOrPut(name) { GLES30.glGetUniformLocation(prog, name) }

    fun releaseAll() {
        cache.values.forEach { GLES30.glDeleteProgram(it) }
        cache.clear(); uniforms.clear()
    }

    private fun compile(key: ProgramKey): Int {
        val vertSrc = loadShaderSource(key.vertResId)
        val fragSrc = loadShaderSource(key.fragResId)
        // A vertex failure returns before the fragment stage compiles, though both sources were
        // already read.
        val vert = compileShader(GLES30.GL_VERTEX_SHADER, vertSrc) ?: return 0
        val frag = compileShader(GLES30.GL_FRAGMENT_SHADER, fragSrc)
            ?: return 0.also { GLES30.glDeleteShader(vert) }
        val prog = GLES30.glCreateProgram()
        GLES30.glAttachShader(prog, vert)
        GLES30.glAttachShader(prog, frag)
        GLES30.glLinkProgram(prog)
        val status = IntArray(1)
        GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, status, 0)
        // On link failure both shaders and the program are deleted before returning 0, so no GL
        // objects are left behind.
        if (status[0] == 0) {
            Log.e(TAG, "Link error: ${GLES30.glGetProgramInfoLog(prog)}")
            GLES30.glDeleteShader(vert); GLES30.glDeleteShader(frag)
            GLES30.glDeleteProgram(prog); return 0
        }
        // Shaders can be detached/deleted after link.
        GLES30.glDeleteShader(vert); GLES30.glDeleteShader(frag)
        return prog
    }

    private fun loadShaderSource(resId: Int): String {
        // OpenGL ES requires `#version` on the very first line, so drop
        // anything that precedes it in the raw resource.
        val src = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }.trimStart()
        // Example: after trimStart, "// shared\n#version 300 es" gives versionAt 10 and keeps text
        // from there; 0 or -1 (no directive) returns the text unchanged.
        val versionAt = src.indexOf("#version")
        return if (versionAt > 0) src.substring(versionAt) else src
    }

    private fun compileShader(type: Int, src: String): Int? {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, src)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            // Any type other than the vertex constant is logged as FRAG.
            Log.e(TAG, "${if (type == GLES30.GL_VERTEX_SHADER) "VERT" else "FRAG"} compile error: " +
                    GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader); return null
        }
        return shader
    }

    companion object { private const val TAG = "JALVENEX_SHADER" }
}
