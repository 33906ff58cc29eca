/*
 * Callback that, on each call, copies the JSON object's "day" string into a Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class StorySourcesDayAction(
    private val s: JSONObject,
    private val day: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        day.value = s.getString("day")
    }
}
