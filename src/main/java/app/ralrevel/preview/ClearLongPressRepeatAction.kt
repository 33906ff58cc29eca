/*
 * Nulls the long-press id only when it still equals this message's id, so other messages' presses
 * stay.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class ClearLongPressRepeatAction(private val message: MessageSummary, private val longPressed: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        if (longPressed.value == message.id) longPressed.value = null
    }
}
