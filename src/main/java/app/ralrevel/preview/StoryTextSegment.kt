/*
 * Renders one slice of a story's text as a full-width, padded Text, tagged with index and i for UI
 * tests.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private class StoryTextSegment(
    private val range: IntRange,
    private val text: String?,
    private val index: Int,
    private val i: Int,
) {
    @Suppress("MagicNumber") // dp value is an intentional screen literal.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // IntRange is inclusive, so last + 1 is the exclusive end that substring needs; 0..4
        // yields the first five characters. An empty range never reads text, which may then be
        // null.
        val s = if (range.isEmpty()) "" else text!!.substring(range.first, range.last + 1)
        Text(
            s,
            modifier = Modifier.fillMaxWidth().padding(18.dp).testTag("story-text-$index-$i"),
        )
    }
}
