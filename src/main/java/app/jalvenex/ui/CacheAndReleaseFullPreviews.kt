package app.jalvenex.ui

import app.jalvenex.model.Photo
import app.jalvenex.raw.DecodedImage

// Cache the decoded preview, then release the full previews of the other photos.

suspend fun MainViewModel.cacheAndReleaseFullPreviews(photo: Photo, decoded: DecodedImage) {
    // Caching happens before the release, so this photo's preview is stored before any other full
    // previews are freed.
    cachePreviewJpeg(photo.id, decoded.bitmap)
    releaseInactiveFullPreviews(photo.id)
}
