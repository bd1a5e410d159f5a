package app.jalvenex.engine

/**
 * Crop window in texture coordinates (origin bottom-left): scale [sx], [sy] and offset [ox], [oy],
 * its size in pixels, the rotation in radians and the scale that keeps the rotated window inside
 * the image.
 */
data class CropRegion(
    val sx: Float,
    val sy: Float,
    val ox: Float,
    val oy: Float,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val rotation: Float,
    val autoCropScale: Float,
)
