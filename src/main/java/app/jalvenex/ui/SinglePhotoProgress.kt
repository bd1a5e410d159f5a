/*
 * Writes one photo's export progress straight to shared state, clamped to 0..100.
 */
package app.jalvenex.ui

import androidx.compose.runtime.MutableIntState

internal class SinglePhotoProgress(
    private val exportProgress: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        exportProgress.setExportProgress(p.coerceIn(0, 100))
    }
}
