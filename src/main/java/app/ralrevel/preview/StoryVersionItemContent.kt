/*
 * Shows one saved version as a text button whose caption is its creation time as a UTC Instant, so
 * a created value of 0 reads 1970-01-01T00:00:00Z, marked when it is the open id; tapping sends
 * its id to onVersion.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import java.time.Instant

class StoryVersionItemContent(private val items: List<*>, private val onVersion: (String) -> Unit, private val id: String) {
@Composable operator fun invoke(scope: LazyItemScope, i: Int) { val version = items[i] as StoryHeader
        TextButton(onClick = { onVersion(version.id) }) { Text(Instant.ofEpochMilli(version.created).toString() + if (version.id == id) " · открыта" else "") } }
}
