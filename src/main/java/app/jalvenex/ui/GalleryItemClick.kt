/*
 * Handles a tap on a gallery item. In selection mode it toggles the photo's id in the shared
 * selected list. Otherwise it passes the item's index to onSelect.
 */
package app.jalvenex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalvenex.model.Photo

internal class GalleryItemClick(
    private val photo: Photo,
    private val onSelect: (Int) -> Unit,
    private val idx: Int,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.isSelecting()) {
            selectedIds.toggleSelection(selecting, photo.id)
        } else {
            onSelect(idx)
        }
    }
}

internal fun MutableState<Boolean>.isSelecting(): Boolean = value

internal fun MutableState<Boolean>.setSelecting(selecting: Boolean) { value = selecting }

/** Adds or removes [id]; selection mode ends when nothing is left selected. */
internal fun SnapshotStateList<String>.toggleSelection(selecting: MutableState<Boolean>, id: String) {
    // Remove returns false when the id was absent, so one call either removes it or adds it.
    if (!remove(id)) add(id)
    if (isEmpty()) selecting.setSelecting(false)
}
