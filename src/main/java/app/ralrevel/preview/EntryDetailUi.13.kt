package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/** Entry detail body: header, long texts, comments with their UTF-8-byte-paged long text, author corrections. */
private fun LazyListScope.detailRest(
    g: PreviewGraph,
    e: DayEntry,
    english: Boolean,
    pulse: List<PulseMinute>,
    expanded: Map<String, Boolean>,
    onChanged: () -> Unit,
    onOriginals: (DayEntry) -> Unit,
) {
    item { EntryDetailHead(e, g, pulse, english, onOriginals, onChanged) }
    e.core?.long?.forEachIndexed { i, text ->
        val key = "core-long-$i"
        item(key = key) { LongTextBlock(g, text, i, english, expanded, key) }
    }
    // Comment timestamps fall back to the device zone when the entry carries no timing zone.
    val zone = e.timing?.zone ?: ZoneId.systemDefault().id
    if (commentable(e)) {
        item {
            Column(
                Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (english) "Comments" else "Комментарии",
                    Modifier.padding(horizontal = 4.dp).testTag("comments-header"),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (e.commentItems.isEmpty()) {
                    Text(
                        if (english) "None yet." else "Пока нет.",
                        Modifier.padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    } else {
        item { CommentsClosedNote() }
    }
    // Comment cards still show when commenting is closed; only the header and placeholder depend
    // on commentable.
    e.commentItems.forEachIndexed { i, comment ->
        val id = uuid(comment.id)
        // The same id keys the card, its part items and the expanded lookup, so the part rows
        // belong to their card.
        item(key = "comment-$id") { CommentCard(comment, i, zone, english, expanded, id) }
        val text = comment.long
        // Expanded comment long text is paged by UTF-8 bytes, one lazy item per part.
        if (text != null && expanded[id] == true) {
            // Expanded comment text becomes one lazy item per part, so a long text never lands in
            // a single item; collapsed comments add no items.
            val parts = Utf8Parts(text.file, text.bytes)
            items(parts.count, key = { "comment-$id-part-$it" }) { part -> LongTextPart(parts, i, part) }
        }
    }
    if (e.comments.isNotEmpty()) {
        item {
            Text(
                if (english) "Author corrections" else "Авторские правки",
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
    // Key prefixes keep these index keys apart from comment and long-text keys, since lazy list
    // keys must be unique.
    items(e.comments.size, key = { "author-line-$it" }) { i ->
        Surface(
            Modifier.padding(vertical = 5.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Text(e.comments[i], Modifier.padding(12.dp))
        }
    }
    item { DetailFooter() }
}
