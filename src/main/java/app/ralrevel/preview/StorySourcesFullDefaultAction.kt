/*
 * Callback that sets a Compose state to the JSON "key" value, or to a fixed fallback word when
 * nullable returns null.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class StorySourcesFullDefaultAction(
    private val s: JSONObject,
    private val full: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        full.value = s.nullable("key") ?: "день"
    }
}
