/*
 * Renders parsed review markdown in Compose, both as an inline preview and as a full-screen
 * dialog. The preview gets its blocks from buildReviewMarkdownPreview. The dialog gets them from
 * parseReviewMarkdown followed by splitBlocksForLazyRender. Both paths hand each MdBlock to
 * RenderMdBlock, which chooses a layout for each block kind and styles inline text through
 * spansToAnnotatedString. When the preview reports truncation, an Expand button passes the
 * untouched original body back to the caller, which can then show it in full.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun ReviewMarkdownPreview(
    body: String,
    openFull: (String) -> Unit,
) {
    // Keyed on body, so the markdown is built again only when the text changes, not on every
    // recomposition.
    val preview = remember(body) { buildReviewMarkdownPreview(body) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("review-analysis-markdown"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no blocks, an empty Text still carries the "review-analysis-text" tag, so that
            // tag is present even for a blank body.
            if (preview.blocks.isEmpty()) {
                Text(
                    "",
                    Modifier.testTag("review-analysis-text"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Only block 0 gets the primary tag. Heading, paragraph and divider blocks use it
                // in place of their indexed tag. List, quote and code blocks keep the indexed tag
                // on their container and put the primary tag on their first inner text.
                preview.blocks.forEachIndexed { blockIndex, block ->
                    RenderMdBlock(
                        block,
                        primaryTextTag = if (blockIndex == 0) "review-analysis-text" else null,
                        blockTag = "review-markdown-preview-$blockIndex",
                    )
                }
            }
        }
        // The button hands openFull the full body, not the shortened preview, so the receiver
        // always sees everything.
        if (preview.truncated) {
            TextButton(
                onClick = { openFull(body) },
                modifier = Modifier.testTag("review-analysis-full"),
            ) {
                Text(tr("Развернуть", "Expand"))
            }
        }
    }
}

@Composable
fun ReviewMarkdownDialog(
    title: String,
    text: String?,
    onDismiss: () -> Unit,
) {
    // Parsing always gets a non-null string. The null check further down still uses the original
    // text, so null and "" are shown differently.
    val safeText = text.orEmpty()
    val blocks = remember(safeText) {
        // The resulting list is what the LazyColumn iterates, and its size is also reported as the
        // row count to accessibility services.
        splitBlocksForLazyRender(parseReviewMarkdown(safeText))
    }
    // Turning off the platform default width lets the dialog fill the screen. Because decor no
    // longer fits system windows, the content draws under the system bars, which is why
    // safeDrawingPadding is applied below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Receives the same surface colour that the dialog fills with, so the bar area matches the
        // page.
        PageSystemBars(MaterialTheme.colorScheme.surface)
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the title all the width left over after the close button,
                    // so a long title wraps instead of pushing the button off screen.
                    Text(
                        title,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { heading() },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("review-markdown-close"),
                    ) { Text(tr("Закрыть", "Close")) }
                }
                // Only null shows the "No text" message. An empty string reaches the list branch
                // and yields whatever blocks parsing returns for it.
                if (text == null) {
                    Text(tr("Текст не задан", "No text"))
                } else {
                    Spacer(Modifier.height(8.dp))
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("review-markdown-body")
                            .semantics {
                                // Declares the list as one column with one row per block.
                                collectionInfo = CollectionInfo(rowCount = blocks.size, columnCount = 1)
                            },
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // contentType returns null for every item, so all blocks share a single
                        // content type. With no key given, items are identified by position.
                        itemsIndexed(
                            blocks,
                            contentType = { _, _ -> null },
                        ) { index, block ->
                            RenderMdBlock(block, primaryTextTag = null, blockTag = "review-markdown-item-$index")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun RenderMdBlock(
    block: MdBlock,
    primaryTextTag: String?,
    blockTag: String,
) {
    // Read once and used both as the code block background and as the highlight behind inline code
    // spans.
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    when (block) {
        is MdBlock.Heading -> {
            // Headings also get heading semantics, so accessibility services can jump between
            // them.
            val style = headingTextStyle(block.level)
            Text(
                spansToAnnotatedString(block.spans, codeBg),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { heading() }
                    .let { m -> if (primaryTextTag != null) m.testTag(primaryTextTag) else m.testTag(blockTag) },
                style = style,
            )
        }
        is MdBlock.Paragraph -> {
            Text(
                spansToAnnotatedString(block.spans, codeBg),
                modifier = Modifier
                    .fillMaxWidth()
                    .let { m -> if (primaryTextTag != null) m.testTag(primaryTextTag) else m.testTag(blockTag) },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is MdBlock.ListBlock -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(blockTag),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Indentation is binary: an item at depth 0 gets no inset, and depth 1 and depth 3
                // both get the same 18dp.
                block.items.forEachIndexed { itemIndex, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = if (item.depth > 0) 18.dp else 0.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A marker takes at least 16dp plus 6dp of end padding. The 22dp spacer
                        // for markerless items matches that total, so their text lines up with
                        // marked items whose marker fits in 16dp.
                        if (item.marker.isNotEmpty()) {
                            Text(
                                item.marker,
                                modifier = Modifier
                                    .widthIn(min = 16.dp)
                                    .padding(end = 6.dp),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Medium,
                                ),
                            )
                        } else {
                            Spacer(Modifier.width(22.dp))
                        }
                        Text(
                            spansToAnnotatedString(item.spans, codeBg),
                            modifier = Modifier
                                .weight(1f)
                                .let {
                                    // Only the first item's text can carry the primary tag. Later
                                    // items have no tag of their own and are reached through the
                                    // list's blockTag.
                                    m -> if (itemIndex == 0 && primaryTextTag != null) m.testTag(primaryTextTag) else m
                                },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        is MdBlock.Quote -> {
            val bar = MaterialTheme.colorScheme.outline
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(blockTag)
                    .drawBehind {
                        // The stroke is centred at x/2 with width x, so it covers 0 to x and sits
                        // flush with the left edge. drawBehind comes before the 12dp start
                        // padding, so the bar spans the full height and the text is shifted past
                        // it.
                        val x = 2.5.dp.toPx()
                        drawLine(
                            color = bar,
                            start = Offset(x / 2, 0f),
                            end = Offset(x / 2, size.height),
                            strokeWidth = x,
                        )
                    }
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each quoted paragraph is its own Text, spaced 6dp apart, and only the first may
                // take the primary tag.
                block.paragraphs.forEachIndexed { paragraphIndex, spans ->
                    Text(
                        spansToAnnotatedString(spans, codeBg),
                        modifier = Modifier
                            .fillMaxWidth()
                            .let {
                                m -> if (paragraphIndex == 0 && primaryTextTag != null) m.testTag(primaryTextTag) else m
                            },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        is MdBlock.CodeBlock -> {
            // Code is shown raw in monospace with no span styling, on a rounded surface that
            // carries the block tag.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(blockTag),
                shape = RoundedCornerShape(8.dp),
                color = codeBg,
            ) {
                // The primary tag, when given, goes on the inner text rather than the surface.
                Text(
                    block.code,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp)
                        .let { m -> if (primaryTextTag != null) m.testTag(primaryTextTag) else m },
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
        // ThematicBreak is matched by equality, not by type, because it has no fields.
        MdBlock.ThematicBreak -> {
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .let { m -> if (primaryTextTag != null) m.testTag(primaryTextTag) else m.testTag(blockTag) },
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/**
 * Levels 1 to 5 each get their own style. Any other value, such as 6, 0 or a negative number,
 * falls through to medium body text in the muted onSurfaceVariant colour.
 */
@Composable
private fun headingTextStyle(level: Int): TextStyle =
    when (level) {
        1 -> MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
        2 -> MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
        3 -> MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        4 -> MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
        5 -> MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
        else -> MaterialTheme.typography.bodyMedium.copy(
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

/**
 * Walks the spans in order and appends their text, so the output text is the concatenation of
 * every non-empty span.
 */
fun spansToAnnotatedString(spans: List<MdSpan>, codeBg: Color): AnnotatedString =
    buildAnnotatedString {
        spans.forEach { span ->
            if (span.text.isEmpty()) return@forEach
            // Spans with no formatting flag are appended without a style, which keeps plain runs
            // unstyled and inheriting the Text's style.
            if (!span.bold && !span.italic && !span.code) {
                append(span.text)
                return@forEach
            }
            // All flags are combined into one style. For example, bold together with code gives
            // bold weight, monospace and the code background. Unset fields are null or
            // Unspecified, so they leave the inherited values alone.
            pushStyle(
                SpanStyle(
                    fontWeight = if (span.bold) FontWeight.Bold else null,
                    fontStyle = if (span.italic) FontStyle.Italic else null,
                    fontFamily = if (span.code) FontFamily.Monospace else null,
                    background = if (span.code) codeBg else Color.Unspecified,
                ),
            )
            append(span.text)
            // Popping right after the append closes the style, so it never leaks into the next
            // span.
            pop()
        }
    }
