/*
 * Hands one photo's result back to the suspended batch loop.
 */
package app.jalvenex.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BatchResult(
    private val cont: Continuation<String?>,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        cont.resume(result)
    }
}
