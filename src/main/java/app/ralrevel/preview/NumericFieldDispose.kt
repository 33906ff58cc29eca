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
