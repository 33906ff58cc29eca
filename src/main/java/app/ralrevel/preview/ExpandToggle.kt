package app.ralrevel.preview

import androidx.compose.runtime.MutableState

/**
 * The shared state holds one id, so expanding this entry collapses any other.
 */
private class ExpandToggle(
    private val id: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Collapse when this entry is already expanded, otherwise expand it
        expanded.value = if (expanded.value == id) null else id
    }

}
