package app.jalvenex.ui

// A failed export is reported as a null Uri.

fun reportExportFailure(onComplete: (String?) -> Unit) {
    // The callback cannot tell a failure apart from a save that produced no Uri.
    onComplete(null)
}
