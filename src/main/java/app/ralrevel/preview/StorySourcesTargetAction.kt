/*
 * Callback that writes the id captured at construction into a Compose state each time it runs.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class StorySourcesTargetAction(
    private val id: String,
    private val target: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        target.value = id
    }
}
