package app.jalvenex.ui

import app.jalvenex.model.Photo

// Every gallery cell shares the same (null) content type; the item is still looked up by index.
internal class GalleryItemContentType(private val items: List<Photo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here, before null is returned.
        items[index]
        return null
    }
}
