/*
 * Exports either every photo in the list or only the active one, and reports the run through
 * Compose state: progress, a failure flag, a status line and whether the export sheet stays shown.
 * Each photo goes through viewModel.exportPhoto. Its callbacks are bridged with suspendCoroutine,
 * so photos are processed one after another. A summary status follows, held briefly, and then
 * progress is reset to -1.
 */
package app.jalvenex.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.jalvenex.model.Photo
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun exportPhotos(
    exportAll: Boolean,
    exportProgress: MutableIntState,
    exportFailed: MutableState<Boolean>,
    photos: State<List<Photo>>,
    exportStatus: MutableState<String>,
    viewModel: MainViewModel,
    context: Context,
    quality: Int,
    cropRatio: String,
    fullResolution: Boolean,
    format: String,
    activePhoto: State<Photo?>,
    showExportSheet: MutableState<Boolean>,
) {
    // Clearing these first keeps a previous run's percent or failure from showing.
    exportProgress.setExportProgress(0)
    exportFailed.setExportFailed(false)

    var successCount = 0
    var failureCount = 0

    if (exportAll) {
        val list = photos.getPhotos()
        // An empty list ends early with a failure status and progress -1. The sheet visibility is
        // left as it was.
        if (list.isEmpty()) {
            exportStatus.setExportStatus("No images to export")
            exportFailed.setExportFailed(true)
            exportProgress.setExportProgress(-1)
            return
        }

        // BatchProgress reads this counter for the number of finished photos. It advances only
        // after each photo's result has arrived.
        val count = Ref.IntRef()
        for (photo in list) {
            exportStatus.setExportStatus("Processing ${photo.name} (${count.element + 1}/${list.size})...")
            // This suspends until BatchResult resumes it, so the next photo starts only after this
            // one reports.
            val result =
                suspendCoroutine<String?> { cont ->
                    viewModel.exportPhoto(
                        photo,
                        context.contentResolver,
                        quality,
                        cropRatio,
                        fullResolution,
                        format,
                        BatchProgress(count, list, exportProgress),
                        BatchResult(cont),
                    )
                }
            // A null result counts as a failure.
            if (result == null) {
                failureCount += 1
            } else {
                successCount += 1
            }
            count.element += 1
        }
    } else {
        val photo = activePhoto.getActivePhoto()
        if (photo == null) {
            // A missing active photo counts as one failure, which yields "Export failed".
            failureCount = 1
        } else {
            exportStatus.setExportStatus("Processing ${photo.name}...")
            val result =
                suspendCoroutine<String?> { cont ->
                    viewModel.exportPhoto(
                        photo,
                        context.contentResolver,
                        quality,
                        cropRatio,
                        fullResolution,
                        format,
                        SinglePhotoProgress(exportProgress),
                        SinglePhotoResult(cont),
                    )
                }
            if (result == null) {
                failureCount += 1
            } else {
                successCount += 1
            }
        }
    }

    // Progress is forced to 100 even when photos failed.
    exportProgress.setExportProgress(100)
    exportFailed.setExportFailed(failureCount > 0)

    // For example, 3 successes and 0 failures give "Exported 3 images", 3 and 1 give "Exported 3,
    // failed 1", and 0 successes give "Export failed".
    val status =
        when {
            failureCount == 0 && successCount > 1 -> "Exported $successCount images"
            failureCount == 0 && successCount == 1 -> "Export complete"
            successCount > 0 -> "Exported $successCount, failed $failureCount"
            else -> "Export failed"
        }
    exportStatus.setExportStatus(status)

    // The pause is longer after failures. The sheet stays shown only if something failed, and is
    // hidden otherwise.
    delay(if (failureCount == 0) 700L else 1600L)
    exportProgress.setExportProgress(-1)
    showExportSheet.setShowExportSheet(failureCount > 0)
}

/**
 * These thin accessors over Compose state are shared by the export and gallery code.
 */
internal fun MutableIntState.setExportProgress(progress: Int) { intValue = progress }

internal fun MutableState<Boolean>.setExportFailed(failed: Boolean) { value = failed }

internal fun MutableState<String>.setExportStatus(status: String) { value = status }

internal fun MutableState<Boolean>.setShowExportSheet(show: Boolean) { value = show }

internal fun State<List<Photo>>.getPhotos(): List<Photo> = value

internal fun State<Photo?>.getActivePhoto(): Photo? = value
