/*
 * Renders one list entry as a button labeled with its revision number. Clicking stores that
 * revision in the shared historical state and clears the details state.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MedicalItemRevisionButton(private val items: List<Any?>, private val address: MedicalAddress, private val historicalDelegate: MutableState<Long?>, private val detailsDelegate: MutableState<MedicalAddress?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Entries must be numeric, and any Number is widened to Long so it compares against
        // address.rev.
        val revision = (items[i] as Number).toLong()
        // The current revision is shown disabled
        val enabled = revision != address.rev
        val state = historicalDelegate
        // Remembered so recomposition reuses the same click lambda until the state, revision or
        // details holder changes.
        val onClick = remember(state, revision, detailsDelegate) {
            {
                state.value = revision
                detailsDelegate.value = null
            }
        }
        TextButton(onClick, enabled = enabled) {
            Text(revision.toString())
        }
    }
}
