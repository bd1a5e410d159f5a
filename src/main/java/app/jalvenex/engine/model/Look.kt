package app.jalvenex.engine.model

/**
 * Parameters of a film or grade look.
 */
data class Look(
    val id: String,
    val name: String,
    val kind: LookKind,
    /** Optional LUT asset path for this look. */
    val lutAssetPath: String? = null,
    val contrast: Float = 0f,
    val warmth: Float = 0f,
    val sat: Float = 1f,
    val halation: Float = 0f,
    val grain: Float = 0f,
    val toneR: FloatArray = floatArrayOf(0f, 0f, 0f),
    val lift: Float = 0f,
    val gamma: FloatArray = floatArrayOf(1f, 1f, 1f),
    // 3x3 colour matrix, identity by default.
    val colorMatrix: FloatArray = floatArrayOf(
        1f, 0f, 0f,
        0f, 1f, 0f,
        0f, 0f, 1f,
    ),
    val primarySeparation: Float = 0f,
    val bw: Boolean = false,
    val gradeContrast: Float = 0f,
    val gradeSaturation: Float = 0f,
    val gradeFade: Float = 0f,
    val gradeTemperature: Float = 0f,
    val shadowTone: FloatArray? = null,
    val toneAmt: Float = 0f
)
