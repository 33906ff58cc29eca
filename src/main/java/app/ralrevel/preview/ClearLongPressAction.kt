/*
 * Resets the shared long-press id to null, but only if it still names this message.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class ClearLongPressAction(private val message: MessageSummary, private val longPressed: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        if (longPressed.value == message.id) longPressed.value = null
    }
}
