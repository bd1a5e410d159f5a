/*
 * Adapts a per-item key function to an index-only lookup.
 */
package app.jalvenex.ui

class GalleryItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
