/*
 * Builds the header parts of an entry sheet with Compose: a top bar with a handle and an action
 * slot, the entry card, and a conflict card. EntryHeaderCard picks one of three looks from
 * isDeleted, isPlan and the paint fill: a deleted entry, a filled event, or an outlined plan or
 * neutral entry. From that look it derives the banner background, title, caption and accent
 * colors, then lays out the banner and an optional body under it. For the time it uses the private
 * clickable EntryTimePill when onTimeClick is set, or plain caption text when it is not.
 * PendingSyncBadge, the notes and the return button appear only when their flags or arguments ask
 * for them.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * A fixed 44dp bar with two children in one Box: the rounded 36 by 4dp bar is pinned top-center,
 * 8dp down, and the caller's actions sit in a Row centered vertically at the end. Because Box
 * stacks its children, a wide action row can draw over the centered bar instead of pushing it
 * aside.
 */
@Composable
internal fun EntrySheetTopBar(actions: @Composable RowScope.() -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 4.dp)
            .testTag("entry-sheet-bar"),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.align(Alignment.TopCenter).padding(top = 8.dp).size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.outline),
        )
        Row(
            Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}

/** Карточка записи: banner (иконка в 40dp-круге, title, время и статусы),
 *  под ним — необязательный body, отделённый hairline. */
@Composable
internal fun EntryHeaderCard(
    /** Цветовая палитра записи: fill — фон, text/caption/accent — содержимое banner. */
    paint: EntryPaint,
    isPlan: Boolean,
    isDeleted: Boolean,
    title: String,
    icon: @Composable (Color) -> Unit,
    timeText: String,
    timeCorrected: Boolean,
    onTimeClick: (() -> Unit)?,
    english: Boolean,
    pendingLocal: Boolean = false,
    localOnly: Boolean = false,
    originalNote: String? = null,
    statusNote: String? = null,
    statusNoteIsError: Boolean = false,
    visibilityNote: String? = null,
    visibilityNoteIsError: Boolean = false,
    textPendingNote: String? = null,
    returnToFeed: (() -> Unit)? = null,
    bodyPadding: PaddingValues = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
    body: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    val compactLayout = compactDayLayout()
    // Событие — сплошной цвет активности (fill); план — без цвета: surface + тонкая
    // пунктирная рамка цвета активности.
    val isPlanOutline = isPlan && !isDeleted
    // A fill with zero alpha counts as no color, so such an event takes the neutral look: a
    // surface background and a solid accent ring around the icon. A plan is never filled, even
    // when its fill is opaque.
    val isFilled = !isDeleted && !isPlan && paint.fill.alpha > 0f
    // The three when blocks below share one order of checks, deleted first and then filled, so
    // each state gets a matching set of background, title and caption colors.
    val bannerBg = when {
        isDeleted -> colorScheme.surfaceVariant
        isFilled -> paint.fill
        else -> colorScheme.surface  // план и нейтральная запись — без цвета
    }
    val bannerTitle = when {
        isDeleted -> colorScheme.onSurfaceVariant
        isFilled -> paint.text
        else -> colorScheme.onSurface
    }
    val bannerCaption = when {
        isDeleted -> colorScheme.onSurfaceVariant
        isFilled -> paint.caption
        else -> colorScheme.onSurfaceVariant
    }
    // Deleted entries never use the paint, here or anywhere else in the card. Every other entry,
    // neutral ones included, tints its icon with paint.accent.
    val bannerAccent = when {
        isDeleted -> colorScheme.onSurfaceVariant
        else -> paint.accent
    }
    // This 20dp radius must match the 20dp used to draw the plan's dashed border below, or the
    // dashes will drift off the rounded corners.
    val cardShape = RoundedCornerShape(20.dp)
    // Между banner и body — hairline; у удалённой и залитой записи и без body его нет.
    val hasDivider = !isDeleted && !isFilled && body != null
    // Рамка: у плана — пунктир цвета активности поверх содержимого, внутрь от края формы;
    // иначе — нейтральная outlineVariant.
    val cardBase = Modifier.fillMaxWidth()
    // The dashes are drawn after drawContent, so they sit on top of the banner and body
    // backgrounds. A deleted plan skips this branch and gets the plain border.
    val card = if (isPlanOutline) {
        val dashEdgeAccent = paint.accent
        cardBase.clip(cardShape).background(colorScheme.surface)
            .drawWithContent {
                drawContent()
                val sw = 1.5.dp.toPx()
                // A stroke is centered on its path, so the rectangle is inset by half the line
                // width to keep the whole line inside the clipped shape. At density 2, sw = 3px
                // and inset = 1.5px, so the rectangle starts at (1.5, 1.5), measures width−3 by
                // height−3 px and has a radius of 40−1.5 = 38.5px.
                val inset = sw / 2f
                // Радиус уменьшен на половину толщины линии, чтобы пунктир лёг вдоль скругления формы.
                val radius = (20.dp.toPx() - inset).coerceAtLeast(0f)
                // Draws 5dp dashes with 4dp gaps in the activity accent color.
                drawRoundRect(
                    color = dashEdgeAccent,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - sw, size.height - sw),
                    cornerRadius = CornerRadius(radius),
                    style = Stroke(
                        width = sw,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
    } else {
        // Deleted and neutral cards get a solid 1dp outlineVariant border, and so do filled cards,
        // whose banner color is painted inside the same clip.
        cardBase.clip(cardShape).background(colorScheme.surface)
            .border(BorderStroke(1.dp, colorScheme.outlineVariant), cardShape)
    }
    // The outer Column stacks the banner, the optional divider and the optional body. Because the
    // card modifier clips to cardShape, the banner color follows the 20dp top corners.
    Column(card.testTag("entry-header-card")) {
        Column(
            Modifier.fillMaxWidth().background(bannerBg).padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("entry-header-banner"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 40dp minimum height matches the icon circle, so a one-line title stays centered
            // against it.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // There are three ring styles, one for each look: a dashed ring for a plan, a
                // solid accent ring for a neutral entry, and a filled surface disc for filled or
                // deleted entries, which keeps the icon readable on the banner color.
                Box(
                    if (isPlanOutline) {
                        // План: 40dp-круг с пунктирным кольцом 1.5dp (штрих 4/3).
                        Modifier.size(40.dp).drawBehind {
                            val sw = 1.5.dp.toPx()
                            // The radius leaves room for half the stroke on the outside. For a
                            // 40dp box at density 2, the box is 80px and sw is 3px, so the radius
                            // is (80−3)/2 = 38.5px and the outer edge of the stroke lands exactly
                            // at 40px, the edge of the box.
                            drawCircle(
                                color = paint.accent,
                                radius = (size.minDimension - sw) / 2f,
                                style = Stroke(
                                    width = sw,
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                                ),
                            )
                        }
                    } else if (!isDeleted && !isFilled) {
                        // Нейтральная запись: сплошное кольцо цвета акцента.
                        Modifier.size(40.dp).border(1.5.dp, paint.accent, CircleShape)
                    } else {
                        // Залитая или удалённая запись: круг цвета surface.
                        Modifier.size(40.dp).background(colorScheme.surface, CircleShape)
                    },
                    contentAlignment = Alignment.Center,
                ) { icon(bannerAccent) }
                // weight(1f) gives the title all the width left after the 40dp icon and the 10dp
                // gap. A deleted entry's title is struck through.
                val headlineStyle = MaterialTheme.typography.titleLarge
                // На компактной раскладке заголовок не обрезается; иначе — до трёх строк с многоточием.
                Text(
                    title,
                    modifier = Modifier.weight(1f).testTag("entry-header-title"),
                    color = bannerTitle,
                    style = headlineStyle,
                    textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                    maxLines = if (compactLayout) Int.MAX_VALUE else 3,
                    overflow = if (compactLayout) TextOverflow.Clip else TextOverflow.Ellipsis,
                )
            }
            // Время и статус отправки — одним FlowRow: при нехватке ширины бейдж переносится на новую строку.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // With a click handler, the time becomes the editable pill; onColorBanner =
                // isFilled tells the pill to use a surface background over a filled banner.
                // Without a handler, the time is plain caption-colored text.
                if (onTimeClick != null) {
                    EntryTimePill(
                        timeText = timeText,
                        corrected = timeCorrected,
                        onColorBanner = isFilled,
                        english = english,
                        onClick = onTimeClick,
                    )
                } else {
                    // Read as: if corrected, timeText plus the language suffix, otherwise timeText
                    // alone. For example, "09:30" with timeCorrected and english set renders as
                    // "09:30 · edited".
                    Text(
                        if (timeCorrected) timeText + if (english) " · edited" else " · исправлено" else timeText,
                        modifier = Modifier.testTag("entry-header-time"),
                        color = bannerCaption,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The badge depends only on pendingLocal. localOnly only changes its wording, so
                // localOnly on its own shows nothing.
                if (pendingLocal) {
                    PendingSyncBadge(
                        tint = bannerCaption,
                        localOnly = localOnly,
                        english = english,
                    )
                }
            }
            // Each optional note is a separate caption line, in a fixed order (original, status,
            // visibility, text pending), with 8dp between them from the banner's spacedBy.
            originalNote?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("original-of-group"),
                    color = bannerCaption,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The status note and the visibility note switch to the error color when their flags
            // are set. This text shares the detail-status test tag with PendingSyncBadge and the
            // conflict card title.
            statusNote?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("detail-status"),
                    color = if (statusNoteIsError) colorScheme.error else bannerCaption,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            visibilityNote?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("visibility-status"),
                    color = if (visibilityNoteIsError) colorScheme.error else bannerCaption,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            textPendingNote?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("original-pending"),
                    color = bannerCaption,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The return button uses a surface container with onSurface content, so it stays
            // readable on any banner color. Its height is at least 44dp.
            returnToFeed?.let { onReturn ->
                Button(
                    onClick = onReturn,
                    modifier = Modifier.padding(top = 4.dp).heightIn(min = 44.dp)
                        .testTag("detail-return"),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorScheme.surface,
                        contentColor = colorScheme.onSurface,
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    content = ComposableSingletonsEntryHeaderCard.getReturnToFeedButtonText(),
                )
            }
        }
        // The divider appears only for plan or neutral entries that have a body, where banner and
        // body share the surface color and would otherwise run together.
        if (hasDivider) HorizontalDivider(color = colorScheme.outlineVariant)
        // The body sits on the card's surface background, not the banner color. Its padding comes
        // from bodyPadding and its children are spaced 12dp apart.
        if (body != null) {
            val surfaceColumn = Modifier.fillMaxWidth()
                .padding(bodyPadding)
            Column(surfaceColumn, verticalArrangement = Arrangement.spacedBy(12.dp), content = body)
        }
    }
}

/** Кликабельный pill времени записи в banner карточки. На цветном banner фон — surface,
 *  иначе — светлый тон или surfaceContainer в тёмной теме. Зона нажатия — не ниже 44dp. */
@Composable
private fun EntryTimePill(
    timeText: String,
    corrected: Boolean,
    onColorBanner: Boolean,
    english: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val configuration = LocalConfiguration.current
    // Компактная раскладка, крупный шрифт или узкий экран: текст pill переносится на несколько строк.
    val compactContent = compactDayLayout() || LocalDensity.current.fontScale >= 1.3f ||
        configuration.screenWidthDp <= 360
    // Over a filled banner the pill uses the surface color. Otherwise it uses surfaceContainer
    // when LocalDayDark.current is true, and a fixed light color when it is false.
    val pillBg = if (onColorBanner) colorScheme.surface else {
        if (LocalDayDark.current) colorScheme.surfaceContainer else Color(0xFFE7F1E8)
    }
    val a11yPrefix = if (english) "Edit date and time: " else "Изменить дату и время: "
    // The screen-reader label joins the prefix, the time and an optional note. For example,
    // "09:30" corrected in English reads "Edit date and time: 09:30, corrected manually".
    val a11y = a11yPrefix + timeText + if (corrected) {
        if (english) ", corrected manually" else ", исправлено вручную"
    } else ""
    val pillShape = RoundedCornerShape(16.dp)
    // The click handler and the label sit on an outer frame at least 44dp tall, so the whole touch
    // area responds even though the visible pill is only 32dp high.
    val pillFrame = Modifier
        .heightIn(min = 44.dp)
        .testTag("event-time-edit")
        .semantics(mergeDescendants = false) { contentDescription = a11y }
        .clickable(
            role = Role.Button,
            onClick = onClick,
        )
    // CenterStart centers the pill vertically inside the taller frame and keeps it aligned to the
    // start.
    Box(pillFrame, contentAlignment = Alignment.CenterStart) {
        Surface(
            shape = pillShape,
            color = pillBg,
        ) {
            // Компактный вариант растёт по высоте от 32dp; обычный — ровно 32dp.
            val pillContent = if (compactContent) {
                // Vertical padding of 6dp replaces the fixed height, so wrapped lines make the
                // pill taller.
                Modifier.heightIn(min = 32.dp)
                    .padding(start = 8.dp, top = 6.dp, end = 10.dp, bottom = 6.dp)
            } else {
                Modifier.height(32.dp).padding(start = 8.dp, end = 10.dp)
            }
            Row(
                modifier = pillContent,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both icons have no content description; the frame's contentDescription already
                // speaks for the whole pill.
                Icon(
                    Icons.Outlined.Schedule,
                    null,
                    Modifier.size(14.dp),
                    tint = colorScheme.primary,
                )
                // In the compact form, the time and the dimmed suffix form one annotated string,
                // so the text can wrap as a single run.
                if (compactContent) {
                    val timeWithSuffix = buildAnnotatedString {
                        append(timeText)
                        if (corrected) {
                            withStyle(SpanStyle(color = colorScheme.onSurfaceVariant)) {
                                append(if (english) " · edited" else " · исправлено")
                            }
                        }
                    }
                    // weight(1f, fill = false) lets the text shrink to fit but never stretch, so
                    // the edit icon stays right after it.
                    Text(
                        text = timeWithSuffix,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = Int.MAX_VALUE,
                        overflow = TextOverflow.Clip,
                    )
                } else {
                    // The time is limited to one line and cut with an ellipsis when the space runs
                    // out.
                    Text(
                        text = timeText,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Пометка об исправленном времени — отдельным приглушённым текстом.
                    if (corrected) {
                        // This suffix has no weight, so the Row measures it before the weighted
                        // time text. With softWrap off it stays whole, and it is the time text
                        // that gets shortened.
                        Text(
                            text = tr("· исправлено", "· edited"),
                            modifier = Modifier.testTag("event-time-corrected"),
                            color = colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                // The trailing edit icon uses the same 14dp size and primary tint as the leading
                // clock icon.
                Icon(
                    Icons.Outlined.Edit,
                    null,
                    Modifier.size(14.dp),
                    tint = colorScheme.primary,
                )
            }
        }
    }
}

/** Бейдж неотправленной записи: «ждёт отправки» или «только на этом телефоне»,
 *  цвета tint на прозрачном Surface. */
@Composable
private fun PendingSyncBadge(tint: Color, localOnly: Boolean, english: Boolean) {
    // localOnly is checked before the plain pending state, so an entry kept only on this phone
    // never shows the waiting-to-send text.
    val text = when {
        localOnly && english -> "on this phone only"
        localOnly -> "только на этом телефоне"
        english -> "waiting to send"
        else -> "ждёт отправки"
    }
    // The badge has a transparent background and a border in the tint at 35% alpha, so it picks up
    // the banner's caption color on any background.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, tint.copy(alpha = 0.35f)),
        modifier = Modifier.testTag("detail-status"),
    ) {
        Row(
            modifier = Modifier.heightIn(min = 32.dp).padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The cloud-off icon is decorative and has no description; the text carries the
            // meaning.
            Icon(Icons.Outlined.CloudOff, null, Modifier.size(14.dp), tint = tint)
            Text(
                text,
                color = tint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Карточка конфликта записи: заголовок с тегом «detail-status» на errorContainer
 *  и необязательное содержимое под ним. */
@Composable
internal fun EntryConflictCard(
    title: String,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The whole card takes the errorContainer color with a faint border of the error color at 28%
    // alpha.
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        modifier
            .fillMaxWidth()
            .testTag("entry-conflict-card"),
        shape = RoundedCornerShape(16.dp),
        color = colorScheme.errorContainer,
        border = BorderStroke(1.dp, colorScheme.error.copy(alpha = 0.28f)),
    ) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                title,
                modifier = Modifier.testTag("detail-status"),
                color = colorScheme.onErrorContainer,
                style = MaterialTheme.typography.titleSmall,
            )
            // content runs in this Column's scope, so its children follow the title with the same
            // 10dp spacing.
            content?.invoke(this)
        }
    }
}
