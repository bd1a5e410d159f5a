package app.jalvenex.raw

import android.graphics.Bitmap

/**
 * A decoded image together with its dimensions and source bit depth.
 */
data class DecodedImage(
    /** Decoded pixels as a bitmap. */
    val bitmap: Bitmap,
    val width: Int,
    val height: Int,
    /** Source bit depth; 8 unless given. */
    val bits: Int = 8,
)
