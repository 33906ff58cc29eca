package app.ralrevel.preview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun coreLongCardContent(
    text: CoreLongText,
    english: Boolean,
    expanded: Boolean,
    onExpand: () -> Unit,
    graph: PreviewGraph,
    index: Int,
    context: Context,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        // Size in KB, e.g. 3584 bytes gives 3.5 before formatting.
        Text(
            (if (english) "Full text · " else "Полный текст · ") +
                DayFormat.number(text.bytes / 1024.0, english) +
                if (english) " KB" else " КБ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Keeps the tap target at least 44dp tall.
        TextButton(
            onClick = onExpand,
            modifier = Modifier.heightIn(min = 44.dp).testTag("core-long-expand-$index"),
        ) {
            Text(tr(if (expanded) "Свернуть" else "Показать полностью", if (expanded) "Collapse" else "Show in full"))
        }
        if (expanded) {
            // The file loads only while the card is expanded. Collapsing discards the state, so
            // expanding again reloads it, and until then null shows "…".
            val file by produceState<LongText?>(null, text) {
                value = coreLongCardFileLoader(text, graph, context)
            }
            // Copying to a local val lets the null check smart-cast, which a delegated property
            // does not allow.
            val longText = file
            if (longText == null) {
                Text("…")
            } else {
                // Keyed on the loaded file, so the parts are rebuilt only when a new file arrives.
                val parts = remember(longText) { Utf8Parts(longText.file, longText.bytes) }
                // The fixed height bounds the list so that only visible parts are composed and
                // loaded.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .testTag("core-long-parts-$index"),
                ) {
                    items(parts.count, key = { "core-long-$index-part-$it" }) {
                        LongTextPart(parts, it, "core-long-$index-part-$it")
                    }
                }
            }
        }
    }
}

@Composable
private fun LongTextPart(parts: Utf8Parts, index: Int, tag: String = "long-part-$index") {
    // Loads one part at a time, off the main thread.
    val fragment by produceState<String?>(initialValue = null, parts, index) {
        value = withContext(Dispatchers.IO) { longTextPartLoader(parts, index) }
    }
    Text(fragment ?: "…", modifier = Modifier.fillMaxWidth().testTag(tag), style = MaterialTheme.typography.bodyLarge)
}
