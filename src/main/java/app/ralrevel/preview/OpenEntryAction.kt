/*
 * Wraps opening one entry as a no-argument callback that passes the three mutable states and the
 * entry to openEntry.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class OpenEntryAction(
    private val entry: DayEntry,
    private val measurementTarget: MutableState<String>,
    private val measurementKind: MutableState<String>,
    private val selectedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openEntry(measurementTarget, measurementKind, selectedKey, entry)
    }
}
