package app.jalvenex.engine.model

/**
 * A lens with its squeeze factor.
 */
data class Lens(val id: String, val name: String, val squeeze: Float)
