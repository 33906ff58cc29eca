/*
 * Callback that sets the quick key to the entry's id passed through uuid.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class SetQuickKeyAction(
    private val entry: DayEntry,
    private val quickKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        quickKey.value = uuid(entry.id)
    }
}
