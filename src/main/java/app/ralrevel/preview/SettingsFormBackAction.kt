/*
 * Packages the back handler's states and callbacks into a function object, so each call forwards
 * them to settingsFormBack.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

/** Invokable reference to the form's back handler. */
internal class SettingsFormBackAction(
    private val busy: MutableState<Boolean>,
    private val look: MutableState<String?>,
    private val section: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onDraft: (String?) -> Unit,
    private val base: MutableState<String>,
    private val values: MutableState<String>,
    private val textDraft: MutableState<String>,
    private val rev: MutableState<Long>,
    private val gen: MutableState<Long>,
) : () -> Unit {
    /**
     * Arguments go in constructor order; several share a type, so a swapped pair still compiles
     * but misroutes state.
     */
    override fun invoke() =
        settingsFormBack(
            busy,
            look,
            section,
            onDismiss,
            onDraft,
            base,
            values,
            textDraft,
            rev,
            gen
        )
}
