/*
 * Serializable sealed contract that node types such as LutNode implement.
 */
package app.jalvenex.engine.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Node {
    val id: String
    val enabled: Boolean
    val intensity: Int
}
