/*
 * Sets the nullable selected-id state to this message's id whenever invoked.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class SelectMessageAction(private val message: MessageSummary, private val selected: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        selected.value = message.id
    }
}
