/*
 * A long press outside selection mode starts selecting with a cleared list, so this photo becomes
 * the only selection.
 */
package app.jalvenex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalvenex.model.Photo

internal class GalleryItemLongClick(
    private val selectedIds: SnapshotStateList<String>,
    private val photo: Photo,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!selecting.isSelecting()) {
            selecting.setSelecting(true)
            selectedIds.clear()
        }
        // When selection is already active, this only toggles, which may end selection mode.
        selectedIds.toggleSelection(selecting, photo.id)
    }
}
