package app.ralrevel.preview

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

// Lazy list item with the entry header card: summary, visibility status, original note,
// pending text and the optional unhide action.
private fun LazyListScope.entryDetailItem(
    entry: DayEntry,
    alsoFrom: String?,
    compactCard: Boolean,
    showFooter: Boolean,
    showSummary: Boolean,
    summaryNote: String?,
    canOpen: Boolean,
    onOpen: () -> Unit,
    english: Boolean,
    showOccurredTime: Boolean,
    localOnly: Boolean,
    paint: EntryPaint,
    title: String,
    subtitle: String,
    timing: EntryTiming?,
    // Скрытие/возврат записи.
    onVisibilityChange: (DayEntry, Boolean) -> Unit,
) {
    item {
        // Optional parts are passed as null rather than empty: onClick when the entry can't be
        // opened, onUnhide and summary when they don't apply.
        EntryHeaderCard(
            paint = paint,
            compact = compactCard,
            showFooter = showFooter,
            title = title,
            content = { entryDetailContent(entry) },
            subtitle = subtitle,
            timingCorrected = timing?.corrected == true,
            onClick = if (canOpen) onOpen else null,
            english = english,
            showOccurredTime = showOccurredTime,
            localOnly = localOnly,
            originalNote = if (entry.originalOf != null) tr(
                "Оригинал группы копий: название, время и «Удалить из ленты» меняются в общей карточке; комментарий остаётся у этого оригинала.",
                "Original of a copy group: title, time and «Remove from the feed» are changed on the shared card; a comment stays with this original."
            ) else null,
            footer = alsoFrom,
            disclosure = showFooter,
            visibilityText = entry.visibilityStatus?.let {
                // The text is built for any non-null status, including "pending", but
                // showVisibilityText hides it in that case.
                visibilityStatusText(it, english, localOnly)
            },
            showVisibilityText = entry.visibilityStatus != null &&
                entry.visibilityStatus != "pending",
            footerStatusNote = if (entry.textPending) tr(
                "Оригинал ещё загружается: текст появится после проверки файла.",
                "The original is still downloading: the text appears once the file is verified."
            ) else null,
            onUnhide = if (entry.userHidden && hideable(entry)) {
                // Keyed on the callback and the entry so the unhide lambda keeps its identity
                // across recompositions and is rebuilt only when either changes. It passes false,
                // and exists only for a user-hidden entry that hideable() accepts.
                remember(onVisibilityChange, entry) {
                    { onVisibilityChange(entry, false) }
                }
            } else null,
            cardPadding = if (compactCard) PaddingValues(0.dp) else PaddingValues(16.dp, 14.dp, 16.dp, 16.dp),
            summary = if (showSummary) {
                { EntryCardSummary(entry, paint, english, summaryNote) }
            } else null
        )
    }
}
