/*
 * Calling it records the note's id as the opened memory in Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class OpenMemoryAction(
    private val note: MemoryHeader,
    private val openedMemoryId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openedMemoryId.value = note.id
    }
}
