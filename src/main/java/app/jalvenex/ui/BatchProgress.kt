/*
 * Turns one photo's export progress into a batch-wide percentage, clamped to 0..100. Count is the
 * shared number of finished photos.
 */
package app.jalvenex.ui

import androidx.compose.runtime.MutableIntState
import app.jalvenex.model.Photo
import kotlin.jvm.internal.Ref

internal class BatchProgress(
    private val count: Ref.IntRef,
    private val list: List<Photo>,
    private val exportProgress: MutableIntState,
) : (Int) -> Unit {
    /**
     * For example, with 4 photos, 1 finished and p = 50, the result is 25 + 12.5 = 37.5, truncated
     * to 37.
     */
    override fun invoke(p: Int) {
        // Finished photos plus the current photo's share of one slot.
        val overall =
            (((count.element.toFloat() / list.size) * 100f) + (p.toFloat() / list.size)).toInt()
        exportProgress.setExportProgress(overall.coerceIn(0, 100))
    }
}
