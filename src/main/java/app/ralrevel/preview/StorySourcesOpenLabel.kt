/*
 * Builds row content for an open action, showing the longer label only when nullable finds a
 * non-null "target" value.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private fun storySourcesOpenLabel(
    s: JSONObject,
): @Composable RowScope.() -> Unit = {
    Text(if (s.nullable("target") != null) "Открыть день и запись" else "Открыть день")
}
