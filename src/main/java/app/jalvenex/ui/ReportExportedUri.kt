package app.jalvenex.ui

import android.net.Uri

// Reports the saved Uri as a string, or null when nothing was saved.

fun reportExportedUri(onComplete: (String?) -> Unit, savedUri: Uri?) {
    // A null savedUri reaches the callback as null, the same value a failed export reports.
    onComplete(savedUri?.toString())
}
