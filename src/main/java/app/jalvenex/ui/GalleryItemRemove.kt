/*
 * Binds an item's index so the remove callback takes no arguments.
 */
package app.jalvenex.ui

internal class GalleryItemRemove(
    private val onRemove: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onRemove(idx)
    }
}
