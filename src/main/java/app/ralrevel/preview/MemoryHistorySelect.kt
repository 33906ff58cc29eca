/*
 * Click callback that stores its past entry into the shared selected state each time it runs.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class MemoryHistorySelect(private val p: MemoryPast, private val selected: MutableState<MemoryPast?>) : () -> Unit {
    override fun invoke() { selected.value = p }
}
