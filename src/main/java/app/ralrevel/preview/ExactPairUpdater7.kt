/*
 * Function object that overwrites the exact state with each string pair it receives.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class ExactPairUpdater7(
    private val exact: MutableState<Pair<String, String>>,
) : Function1<Pair<String, String>, Unit> {
    override fun invoke(p1: Pair<String, String>) {
        exact.value = p1
    }
}
