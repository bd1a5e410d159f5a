/*
 * A serializable, named list of nodes; compiling it requires Node to be serializable too.
 */
package app.jalvenex.model

import app.jalvenex.engine.model.Node
import kotlinx.serialization.Serializable

@Serializable
data class Recipe(
    val id: String,
    val name: String,
    val nodes: List<Node>,
)
