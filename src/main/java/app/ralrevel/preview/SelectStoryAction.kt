/*
 * When invoked, writes the header's id into the shared selected state, replacing the previous
 * value.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class SelectStoryAction(
    private val header: StoryHeader,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = header.id
    }
}
