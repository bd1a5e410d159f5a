/*
 * Draws one lazy-grid cell for a given index. It reads the photo at that index, its graded
 * thumbnail and whether its id is among the selected ids, wraps the callbacks in remembered click,
 * long-click and remove handlers, and passes it all to GalleryCell. The selecting flag and
 * selectedIds list are shared with the click handlers so they can change selection.
 */
package app.jalvenex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalvenex.model.Photo

internal class GalleryItemContent(
    private val items: List<Photo>,
    private val gradedThumbs: Map<String, Bitmap>,
    private val selectedIds: SnapshotStateList<String>,
    private val onSelect: (Int) -> Unit,
    private val onRemove: (Int) -> Unit,
    private val selecting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val photo = items[index]
        // The thumbnail is null when no graded bitmap is stored for this id.
        val thumb = gradedThumbs[photo.id]
        val isSelecting by selecting
        val isSelected = photo.id in selectedIds
        // Keyed on the index as well, so a cell whose index shifts gets a fresh handler.
        val onSelectCell = remember(photo, onSelect, index) {
            GalleryItemClick(photo, onSelect, index, selecting, selectedIds)
        }
        val onToggle = remember(photo) {
            GalleryItemLongClick(selectedIds, photo, selecting)
        }
        val onRemoveCell = remember(onRemove, index) {
            GalleryItemRemove(onRemove, index)
        }
        GalleryCell(
            photo, thumb, isSelecting, isSelected,
            onSelectCell, onToggle, onRemoveCell
        )
    }
}
