/*
 * Callback that replaces the original state's value with each LongText passed in.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class OriginalTextUpdater(
    private val original: MutableState<LongText>,
) : Function1<LongText, Unit> {
    override fun invoke(p1: LongText) {
        original.value = p1
    }
}
