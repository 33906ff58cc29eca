/*
 * Callback that, on each call, copies the JSON object's "text" string into a Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class StorySourcesFullTextAction(
    private val s: JSONObject,
    private val full: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        full.value = s.getString("text")
    }
}
