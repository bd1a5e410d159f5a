/*
 * Bundles an image's id, Uri, name and node list; preview stays null and isRaw true unless given.
 */
package app.jalvenex.model

import android.graphics.Bitmap
import android.net.Uri
import app.jalvenex.engine.model.Node

data class Photo(
    val id: String,
    val uri: Uri,
    val name: String,
    val pipeline: List<Node>,
    val preview: Bitmap? = null,
    val isRaw: Boolean = true,
)
