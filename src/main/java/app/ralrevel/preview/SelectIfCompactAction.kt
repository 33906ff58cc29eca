/*
 * Selects this message by id only in compact chat mode; otherwise invoking it changes nothing.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class SelectIfCompactAction(
    private val compactChat: Boolean,
    private val message: MessageSummary,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (compactChat) selected.value = message.id
    }
}
