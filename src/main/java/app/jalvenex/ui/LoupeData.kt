package app.jalvenex.ui

// Loupe readout: touch position, the sampled bitmap pixel and its colour.
private data class LoupeData(
    val fingerX: Float,
    val fingerY: Float,
    val bx: Int,
    val by: Int,
    val r: Float,
    val g: Float,
    val b: Float
)
