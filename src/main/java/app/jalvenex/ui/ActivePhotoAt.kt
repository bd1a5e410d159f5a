package app.jalvenex.ui

import app.jalvenex.model.Photo

// Photo at the given index, or null when the index is out of range.
fun activePhotoAt(list: List<Photo>, idx: Int): Photo? =
    if (idx >= 0 && idx < list.size) list[idx] else null
