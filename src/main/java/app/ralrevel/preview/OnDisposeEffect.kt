/*
 * Reports that editing ended by calling the callback with false when the effect is disposed.
 */
package app.ralrevel.preview

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(private val onEditingChange: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onEditingChange(false)
    }
}
