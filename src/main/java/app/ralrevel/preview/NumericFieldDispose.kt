package app.ralrevel.preview

import androidx.compose.runtime.DisposableEffectResult

private class NumericFieldDispose(
    private val validity: MutableMap<String, Boolean>,
    private val label: String,
) : DisposableEffectResult {
    /**
     * Drops this field's entry so a field that has left the screen no longer counts toward
     * validity.
     */
    override fun dispose() {
        validity.remove(label)
    }
}

/**
 * Reports a numeric field's validity under its label, and drops it when the field leaves.
 */
@androidx.compose.runtime.Composable
internal fun numericFieldValidity(validity: MutableMap<String, Boolean>, label: String, valid: Boolean) {
    androidx.compose.runtime.SideEffect { validity[label] = valid }
    androidx.compose.runtime.DisposableEffect(validity, label) { NumericFieldDispose(validity, label) }
}
