/*
 * Supports the chat tab by reconciling filter state with an externally chosen day, encoding
 * cursors, loading and caching a page, building localized scope labels and sizing the viewport.
 * evaluateChatViewportBudget calls computeChatViewportSpec to pick a tier. It then subtracts
 * chrome, padding, status lines and gaps from the available height and splits the rest between the
 * composer and the message list.
 */
package app.ralrevel.preview

import java.time.LocalDate

internal fun syncExternalChatSelection(
    current: ChatFilterState,
    day: String?,
    composerDay: LocalDate?,
    allDaysOverride: Boolean? = null,
): ChatFilterState {
    val externalTarget = day ?: composerDay?.toString()
    // A changed target with no override is scoped only when it came from day rather than the
    // composer. An unchanged target keeps the current scope.
    val nextAllDays = when {
        externalTarget == null -> true
        allDaysOverride != null -> allDaysOverride
        current.effectiveDay != externalTarget -> day == null
        else -> current.allDays
    }
    // When nothing changed, the cursor and page position survive; any change restarts from a fresh
    // page.
    if (current.effectiveDay == externalTarget && current.allDays == nextAllDays) {
        return current
    }
    return ChatFilterState(
        effectiveDay = externalTarget,
        allDays = nextAllDays,
        cursor = null,
        before = false,
        resetPage = true,
    )
}

internal fun encodeMessagePosition(p: MessagePosition): String =
    "${p.millis}/${p.order}/${uuid(p.id)}"

/**
 * Expects exactly the three slash-separated fields written by encodeMessagePosition; null input or
 * another field count yields null.
 */
internal fun decodeMessagePosition(encoded: String?): MessagePosition? {
    val parts = encoded?.split('/') ?: return null
    if (parts.size != 3) return null
    return MessagePosition(
        millis = parts[0].toLong(),
        order = parts[1].toLong(),
        id = uuid(parts[2]),
    )
}

internal fun readAndCacheChatPage(
    state: ChatFilterState,
    hasComposer: Boolean,
    databaseName: String,
    stamp: Long,
    cache: ChatPageCache,
    source: ConversationPageSource,
): MessagePage {
    val cacheKey = state.cacheKey(databaseName, hasComposer)
    val cursor = decodeMessagePosition(state.cursor)
    val queryDay = state.civilQueryDay
    // With a composer and no cursor, the newest messages are read; otherwise paging runs from the
    // cursor in the stored direction.
    val page = if (hasComposer && cursor == null) {
        source.latest(queryDay)
    } else {
        source.page(queryDay, cursor, before = state.before)
    }
    cache.put(cacheKey, stamp, page)
    return page
}

internal fun buildChatFilterLabels(
    effectiveDay: String?,
    allDays: Boolean,
    english: Boolean,
): ChatFilterLabels {
    // A day that does not parse as an ISO date is shown as its raw string.
    val selectedDate = effectiveDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val dayLabel = selectedDate?.let { HumanDates.dayMonth(it, english) } ?: effectiveDay
    val longDayLabel = selectedDate?.let { HumanDates.shortDate(it, english) } ?: effectiveDay
    val isScopedToDay = !allDays && effectiveDay != null
    val scopeBadge = when {
        !isScopedToDay && english -> "All history"
        !isScopedToDay -> "Вся переписка"
        english -> "$dayLabel only"
        else -> "Только $dayLabel"
    }
    val archiveLabel = when {
        !isScopedToDay && english -> "All days"
        !isScopedToDay -> "Все дни"
        else -> longDayLabel ?: if (english) "All days" else "Все дни"
    }
    val actionLabel = when {
        !isScopedToDay && english -> "Only the selected day"
        !isScopedToDay -> "Только выбранный день"
        english -> "History of all days"
        else -> "История всех дней"
    }
    val emptyText = when {
        isScopedToDay && dayLabel != null && english -> "No messages · $dayLabel"
        isScopedToDay && dayLabel != null -> "Сообщений нет · $dayLabel"
        english -> "No messages"
        else -> "Сообщений нет"
    }
    return ChatFilterLabels(scopeBadge, archiveLabel, actionLabel, emptyText)
}

internal fun computeChatViewportSpec(
    availableHeightDp: Float,
    imeVisible: Boolean,
    fontScale: Float,
): ChatViewportSpec {
    val measuredHeightDp =
        if (availableHeightDp.isFinite() && availableHeightDp > 0f) {
            availableHeightDp
        } else {
            640f
        }
    // There are three tiers. Compact is below 240dp, or below 300dp with the IME shown; short is
    // any other height below 360dp; everything else is full. For example, 330dp with the IME shown
    // is short.
    val compactChrome =
        measuredHeightDp < 240f ||
            imeVisible && measuredHeightDp < 300f
    val shortNoImeChrome = !compactChrome && measuredHeightDp < 360f
    val composerMaxLines = when {
        // At 200dp and scale 1.0 the composer gets 3 lines; below 185dp, or at scale 1.25 and up,
        // it gets 2.
        compactChrome -> if (measuredHeightDp < 185f || fontScale >= 1.25f) 2 else 3
        shortNoImeChrome -> if (fontScale >= 1.25f) 2 else 3
        else -> 5
    }
    return ChatViewportSpec(
        compactChrome,
        shortNoImeChrome,
        if (compactChrome) 2f else if (shortNoImeChrome) 4f else 8f,
        if (compactChrome) 6f else if (shortNoImeChrome) 8f else 12f,
        if (compactChrome) 14f else 16f,
        if (compactChrome) 44f else if (shortNoImeChrome) 46f else 48f,
        if (compactChrome) 44f else if (shortNoImeChrome) 46f else 48f,
        composerMaxLines,
    )
}

internal fun evaluateChatViewportBudget(
    availableHeightDp: Float,
    imeVisible: Boolean,
    fontScale: Float,
    hasParentHeader: Boolean = true,
    statusLinesCount: Int = 0,
    draftLineCount: Int = 1,
): ChatViewportLayoutBudget {
    val safeFontScale = fontScale.coerceIn(0.85f, 2f)
    val spec = computeChatViewportSpec(availableHeightDp, imeVisible, safeFontScale)
    val inputLineHeightDp = 20f * safeFontScale
    // In the full tier at scale 1 with a header the chrome is 42 + 54 = 96dp. At scale 2 the
    // header part grows to 54 × 2/1.1 ≈ 98.2dp.
    val chromeHeightDp = when {
        spec.compactChrome -> if (hasParentHeader) 36f else 34f
        spec.shortNoImeChrome ->
            if (hasParentHeader) 48f * (safeFontScale / 1.15f).coerceAtLeast(1f) else 38f
        else -> 42f + if (hasParentHeader) 54f * (safeFontScale / 1.1f).coerceAtLeast(1f) else 0f
    }
    val parentVerticalPaddingDp = spec.contentVerticalPadDp * 2f
    val statusHeightDp =
        if (statusLinesCount <= 0) {
            0f
        } else {
            // Each status line takes 16dp per unit of scale plus 4dp, so two lines at scale 1 take
            // 40dp.
            statusLinesCount * (safeFontScale * 16f + 4f)
        }
    val sectionGapDp = if (spec.compactChrome || spec.shortNoImeChrome) 2f else 4f
    // Draft lines are clamped between 1 and the tier's maximum, so the composer grows with the
    // draft only up to that limit.
    val visibleDraftLines =
        draftLineCount.coerceAtLeast(1).coerceAtMost(spec.composerMaxLines)
    val preferredComposerHeightDp =
        (inputLineHeightDp * visibleDraftLines + spec.composerVerticalPadDp * 2f)
            .coerceAtLeast(spec.composerMinHeightDp)
    // The space left after fixed chrome is shared by the composer and the list and never drops
    // below zero. The composer is then capped to fit it.
    val usableHeightDp = (availableHeightDp - chromeHeightDp - parentVerticalPaddingDp -
        statusHeightDp - sectionGapDp).coerceAtLeast(0f)
    val composerHeightDp = preferredComposerHeightDp.coerceAtMost(usableHeightDp)
    val inputContentHeightDp =
        (composerHeightDp - spec.composerVerticalPadDp * 2f).coerceAtLeast(0f)
    // The list gets what remains after the taller of the composer and the send button, with the
    // button capped at the usable height.
    val messageListHeightDp =
        (
            usableHeightDp - maxOf(
                composerHeightDp,
                spec.sendButtonSizeDp.coerceAtMost(usableHeightDp),
            )
            ).coerceAtLeast(0f)
    // Visible input lines can be fractional when the composer is squeezed. The last flag is true
    // only if the send button fits in the usable height.
    return ChatViewportLayoutBudget(
        spec,
        chromeHeightDp,
        statusHeightDp,
        composerHeightDp,
        inputContentHeightDp,
        inputLineHeightDp,
        inputContentHeightDp / inputLineHeightDp,
        messageListHeightDp,
        usableHeightDp >= spec.sendButtonSizeDp,
    )
}
