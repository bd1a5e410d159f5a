package app.jalvenex.ui

import android.graphics.Bitmap
import android.util.Log

import app.jalvenex.engine.ExportRenderer
import app.jalvenex.engine.model.Catalog
import app.jalvenex.engine.model.GrainNode
import app.jalvenex.engine.model.LookNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import app.jalvenex.model.Photo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Each thumb is the exported result of the base pipeline with that look inserted.
// Thumbs are cleared when the key changes; looks that already have a thumb are skipped.
// Stops once the scope is no longer active.

fun MainViewModel.fillLookPreviews(scope: CoroutineScope, photo: Photo, key: Int, base: List<Node>) {
    // With neither an in-memory nor a cached preview there is nothing to render, so no thumbs are
    // made.
    val src = photo.preview ?: loadCachedPreview(photo.id) ?: return
    if (lookPreviewKey != key) { lookPreviewKey = key; lookPreviews.value = emptyMap() }

    // k fits the longer side to 160 px: a 4000x3000 preview gives k = 0.04 and a 160x120 thumb.
    // Sources already within 160 px are used unscaled.
    val k = MainViewModel.LOOK_PREVIEW_MAX_PX.toFloat() / maxOf(src.width, src.height)
    val small =
        if (k < 1f) Bitmap.createScaledBitmap(
            src,
            (src.width * k).toInt().coerceAtLeast(1),
            (src.height * k).toInt().coerceAtLeast(1),
            true,
        )
        else src

    // A LUT whose contents are not loaded is passed as an empty string.
    val luts = base.filterIsInstance<LutNode>().associate { it.id to (lutContents[it.id] ?: "") }
    val renderer = ExportRenderer(getApplication())
    val grainIdx = base.indexOfFirst { it is GrainNode }

    for (look in Catalog.LOOKS) {
        if (!scope.isActive) break
        // A rerun with the same key renders only the looks still missing.
        if (look.id in lookPreviews.value) continue
        runCatching {
            val lookNode = LookNode(
                id = "look_preview",
                lookId = look.id,
            )
            // The look goes before grain when there is a grain node, otherwise at the end.
            val nodes = if (grainIdx >= 0) base.toMutableList().apply { add(grainIdx, lookNode) } else base + lookNode
            val bmp = renderer.export(small, nodes, luts)
            lookPreviews.value = lookPreviews.value + (look.id to bmp)
        }.onFailure { Log.w("JALVENEX_VM", "Look preview failed for ${look.id}", it) }
    }
    if (small !== src) small.recycle() // only the scaled copy is recycled
}
