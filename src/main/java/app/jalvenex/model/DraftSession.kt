/*
 * Serializable snapshot of draft photos, an activeIndex and lutContents strings.
 */
package app.jalvenex.model

import kotlinx.serialization.Serializable

/**
 * lutContents has a default, so encoded data without it still decodes.
 */
@Serializable
data class DraftSession(
    val photos: List<DraftPhoto>,
    val activeIndex: Int,
    val lutContents: Map<String, String> = emptyMap(),
)
