/*
 * Writes this message's id into the shared long-press state, replacing any earlier id.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class LongPressAction(private val message: MessageSummary, private val longPressed: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        longPressed.value = message.id
    }
}
