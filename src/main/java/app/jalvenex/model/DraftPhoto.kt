package app.jalvenex.model

import app.jalvenex.engine.model.Node
import kotlinx.serialization.Serializable

/**
 * 每張照片及其 pipeline 快照。
 */
@Serializable
data class DraftPhoto(
    val id: String,
    val uri: String,
    val name: String,
    val pipeline: List<Node>,
    val isRaw: Boolean = true,
)
