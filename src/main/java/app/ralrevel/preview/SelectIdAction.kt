/*
 * Writes a fixed id into a non-null selected-id state when invoked.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal class SelectIdAction(private val id: String, private val selected: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selected.value = id
    }
}
