/*
 * Stores this message's id in the non-null selected-id state each time it is invoked.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class SelectReplyAction(private val message: MessageSummary, private val selected: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selected.value = message.id
    }
}
