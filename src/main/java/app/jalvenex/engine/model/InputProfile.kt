package app.jalvenex.engine.model

/**
 * An input colour/tone profile: a saturation value and a 3×3 matrix.
 */
data class InputProfile(
    val id: String,
    val name: String,
    /** Saturation. 1.0 is the default. */
    val sat: Float = 1.0f,
    /** 3×3 matrix, identity by default. */
    val matrix: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f),
)
