package app.jalvenex.model

import app.jalvenex.engine.model.Node
import kotlinx.serialization.Serializable

/**
 * One photo and a snapshot of its pipeline.
 */
@Serializable
data class DraftPhoto(
    val id: String,
    val uri: String,
    val name: String,
    val pipeline: List<Node>,
    val isRaw: Boolean = true,
)
