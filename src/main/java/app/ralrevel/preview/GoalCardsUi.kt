/*
 * Renders the goal cards for a goals screen: a warning card for one goal left over from the
 * previous week, a summary card listing last week's unclosed goals with a week-story row, a
 * compact month or year card with a progress bar, and a list card of planned goals. None of the
 * functions holds state. Each one draws what it is passed and reports taps through callbacks, so
 * the caller must recompose with new values (for example new carried or carrying flags) for the UI
 * to change. Text comes from GoalFormat helpers, and the english flag picks English or Russian
 * wording. The summary and horizon cards switch to a stacked layout when the font scale is at
 * least 1.35 or the card is narrower than 310 dp. The horizon card draws its progress with
 * MonthDotProgressBar (a canvas) or YearSegmentsBar (twelve boxes).
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Shows a single previous-week goal on a warning-coloured card. The check circle calls onToggle,
 * the text block calls onOpen and the pill calls onCarryOver. Because nothing is remembered here,
 * completed, carrying and carried only change when the caller passes new values.
 */
@Suppress("LongMethod")
@Composable
internal fun PrevWeekWarningCard(
  item: GoalDisplayItem,
  carrying: Boolean,
  carried: Boolean,
  english: Boolean,
  localOnly: Boolean,
  palette: GoalsPalette,
  onToggle: () -> Unit,
  onOpen: () -> Unit,
  onCarryOver: () -> Unit,
) {
  // A null label drops the third text line of the block; which statuses produce a label depends on
  // GoalFormat.localStatusLabel with the status, localOnly and the language.
  val statusLabel = GoalFormat.localStatusLabel(item.status, localOnly, english)
  // A goal whose text is empty or only whitespace shows a fixed placeholder in the chosen
  // language, so both the row and the check button get a non-blank title.
  val title = item.text.ifBlank { if (english) "Empty archived goal" else "Пустая архивная цель" }
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .testTag("goals-prev-week-card-${item.id}"),
    shape = RoundedCornerShape(16.dp),
    color = palette.warnBg,
    border = BorderStroke(1.dp, palette.warnBorder),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 6.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The check button gets the displayed title, placeholder included. Toggling only calls
        // onToggle, so the circle reflects item.completed as the caller passes it.
        GoalCheckCircleButton(item.completed, title, false, english, palette, "goal-check-${item.id}", onToggle)
        // weight(1f) gives the text block all the width left after the check button. heightIn
        // keeps the tap target at least 44 dp tall even for one short line. Because clip comes
        // before clickable, the ripple stays inside the 10 dp rounded shape, and the padding after
        // clickable sits inside the tappable area.
        Column(
          modifier = Modifier
            .weight(1f)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(start = 4.dp, top = 6.dp, bottom = 6.dp)
            .testTag("goal-row-${item.id}"),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Onest,
            lineHeight = 20.sp,
          )
          Text(
            text = GoalFormat.prevWeekCardSubtitle(item.start, item.end, english),
            color = palette.warnSub,
            fontSize = 12.sp,
            fontFamily = Onest,
            lineHeight = 16.sp,
          )
          if (statusLabel != null) {
            Text(
              text = statusLabel,
              color = palette.warnSub,
              fontSize = 11.sp,
              fontFamily = Onest,
              lineHeight = 15.sp,
            )
          }
        }
      }
      // The 46 dp start inset matches the stacked pill in PrevWeekSummaryCard, so both cards
      // indent the carry button the same way.
      Box(modifier = Modifier.padding(start = 46.dp, top = 4.dp)) {
        // The label switches to the past-tense wording once carried is true. The second argument
        // is true only while no carry is in progress and none has happened, so repeated taps are
        // not offered. This card passes !carried as the third argument, where the summary card
        // passes false.
        CarryPillButton(
          if (carried) {
            if (english) "Carried over to this week" else "Перенесено на эту неделю"
          } else {
            if (english) "Carry over to this week" else "Перенести на эту неделю"
          },
          !carrying && !carried,
          !carried,
          carried,
          palette,
          "goal-carry-${item.id}",
          onCarryOver,
        )
      }
    }
  }
}

/**
 * Builds last week's summary card: a warning-tinted header with a title, a subtitle and a done/all
 * badge, then one row per unclosed goal, then a story row. Every per-goal callback is wrapped so
 * it receives the goal of the row that was tapped.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun PrevWeekSummaryCard(
  snapshot: GoalsSnapshot,
  storyStatus: PrevWeekStoryStatus,
  carryingIds: Set<String>,
  english: Boolean,
  localOnly: Boolean,
  palette: GoalsPalette,
  onToggle: (GoalDisplayItem) -> Unit,
  onOpen: (GoalDisplayItem) -> Unit,
  onCarryOver: (GoalDisplayItem) -> Unit,
  onStories: () -> Unit,
) {
  // The value is read once, outside BoxWithConstraints. For example, a font scale of 1.3 keeps the
  // inline layout and 1.5 forces stacking.
  val isLargeFont = LocalDensity.current.fontScale >= 1.35f
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .testTag("goals-prev-week-summary"),
    shape = RoundedCornerShape(20.dp),
    color = palette.cardBg,
    border = BorderStroke(1.dp, palette.warnBorder),
  ) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
      // Large fonts or narrow cards move the carry button below the goal row.
      val stacked = isLargeFont || maxWidth < 310.dp
      Column(modifier = Modifier.fillMaxWidth()) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .background(palette.warnBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
          ) {
            Text(
              text = if (english) "Last week" else "Прошлая неделя",
              color = MaterialTheme.colorScheme.onSurface,
              fontSize = 17.sp,
              fontWeight = FontWeight.SemiBold,
              fontFamily = Onest,
              lineHeight = 22.sp,
            )
            Text(
              text = GoalFormat.prevWeekSummarySubtitle(snapshot.prevWeekBounds, snapshot.prevWeekUnclosed.size, english),
              color = palette.warnSub,
              fontSize = 13.sp,
              fontFamily = Onest,
              lineHeight = 18.sp,
            )
          }
          Surface(
            shape = RoundedCornerShape(12.dp),
            color = palette.cardBg,
            border = BorderStroke(1.dp, palette.warnBorder),
          ) {
            // The badge uses prevWeekDoneCount and prevWeekAllCount from the snapshot, so it
            // counts every previous-week goal while the rows below show only the unclosed ones.
            Text(
              text = GoalFormat.ratio(snapshot.prevWeekDoneCount, snapshot.prevWeekAllCount, english),
              modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag("goals-prev-week-ratio"),
              color = palette.warnSub,
              fontSize = 12.sp,
              fontWeight = FontWeight.SemiBold,
              fontFamily = Onest,
              lineHeight = 16.sp,
            )
          }
        }
        // Dividers go only between rows (index > 0). With an empty list the header is followed
        // directly by the divider and the story row.
        snapshot.prevWeekUnclosed.forEachIndexed { index, goal ->
          if (index > 0) {
            HorizontalDivider(color = palette.cardBorder)
          }
          val statusLabel = GoalFormat.localStatusLabel(goal.status, localOnly, english)
          val title = goal.text.ifBlank { if (english) "Empty archived goal" else "Пустая архивная цель" }
          // carried comes from snapshot.carriedPrevWeekIds. carryingIds is checked separately and
          // only affects whether the pill is offered.
          val carried = goal.id in snapshot.carriedPrevWeekIds
          val carryLabel = if (carried) {
            if (english) "Carried over" else "Перенесено"
          } else {
            if (english) "Carry over" else "Перенести"
          }
          // A goal spanning exactly the week bounds gets no date line. For example, a
          // Monday–Sunday goal in a Monday–Sunday week shows none, while a Wednesday–Thursday goal
          // shows a custom range formatted relative to currentDay.
          val dateLabel = if (goal.start == snapshot.prevWeekBounds.start && goal.end == snapshot.prevWeekBounds.end) {
            null
          } else {
            GoalFormat.customDateRange(goal.start, goal.end, snapshot.currentDay, english)
          }
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
          ) {
            // The 52 dp minimum keeps rows the same height whether the pill is inline or moved
            // below.
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // The lambda captures this row's goal, so onToggle knows which goal to flip.
              GoalCheckCircleButton(goal.completed, title, false, english, palette, "goal-check-${goal.id}", { onToggle(goal) })
              Column(
                modifier = Modifier
                  .weight(1f)
                  .heightIn(min = 44.dp)
                  .clip(RoundedCornerShape(10.dp))
                  .clickable(role = Role.Button, onClick = { onOpen(goal) })
                  .padding(horizontal = 4.dp, vertical = 6.dp)
                  .testTag("goal-row-${goal.id}"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
              ) {
                Text(
                  text = title,
                  color = MaterialTheme.colorScheme.onSurface,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Medium,
                  fontFamily = Onest,
                  lineHeight = 20.sp,
                )
                if (dateLabel != null) {
                  Text(
                    text = dateLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = Onest,
                  )
                }
                if (statusLabel != null) {
                  Text(
                    text = statusLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = Onest,
                  )
                }
              }
              // stacked is one value for the whole card, so exactly one of the two pill call sites
              // runs per row. The tag goal-carry-<id> therefore appears once per goal.
              if (!stacked) {
                Spacer(modifier = Modifier.width(6.dp))
                // The arguments are the same as in the stacked branch. The second one is true only
                // when the goal is neither in carryingIds nor already carried.
                CarryPillButton(
                  carryLabel,
                  goal.id !in carryingIds && !carried,
                  false,
                  carried,
                  palette,
                  "goal-carry-${goal.id}",
                  { onCarryOver(goal) },
                )
              }
            }
            if (stacked) {
              // The pill sits under the text with the same 46 dp inset as the warning card, plus a
              // little bottom padding before the next divider.
              Box(modifier = Modifier.padding(start = 46.dp, bottom = 4.dp)) {
                CarryPillButton(
                  carryLabel,
                  goal.id !in carryingIds && !carried,
                  false,
                  carried,
                  palette,
                  "goal-carry-${goal.id}",
                  { onCarryOver(goal) },
                )
              }
            }
          }
        }
        HorizontalDivider(color = palette.cardBorder)
        // Because the when is used as an expression it must cover every PrevWeekStoryStatus value,
        // so a new value needs a label here before this compiles.
        val storyLabel = when (storyStatus) {
          PrevWeekStoryStatus.READY_UNVIEWED -> if (english) "ready" else "готова"
          PrevWeekStoryStatus.READY_VIEWED -> if (english) "viewed" else "просмотрена"
          PrevWeekStoryStatus.PREPARING -> if (english) "preparing" else "готовится"
          PrevWeekStoryStatus.AVAILABLE -> if (english) "can be prepared" else "можно подготовить"
        }
        // Only a ready but unviewed story is tinted with the primary colour and a medium weight;
        // every other status uses the muted style.
        val highlight = storyStatus == PrevWeekStoryStatus.READY_UNVIEWED
        // The whole row is one tap target at least 48 dp tall. onStories is called for every
        // status, including PREPARING, so any filtering is left to the caller.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onStories)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("goals-prev-week-story"),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Both icons have a null contentDescription; the row's text carries the meaning for
          // accessibility.
          Icon(
            imageVector = Icons.Outlined.AutoStories,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
          )
          Text(
            text = if (english) "Week story" else "История недели",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Onest,
            lineHeight = 18.sp,
          )
          // One line with ellipsis keeps a long status such as the Russian "можно подготовить"
          // from wrapping and pushing the chevron down.
          Text(
            text = storyLabel,
            color = if (highlight) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = if (highlight) FontWeight.Medium else FontWeight.Normal,
            fontFamily = Onest,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
          Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.chevron,
          )
        }
      }
    }
  }
}

/**
 * Draws a compact card for a longer horizon: a header with title, subtitle and a counter, a
 * progress bar chosen by isYear, then either an add row or one GoalListRow per item. The counter
 * shows doneCount as passed by the caller over items.size; it is not computed from the items'
 * completed flags.
 */
@Suppress("LongMethod")
@Composable
internal fun HorizonCompactCard(
  title: String,
  subtitle: String,
  items: List<GoalDisplayItem>,
  doneCount: Int,
  isYear: Boolean,
  monthProgress: Float,
  currentMonthIndex: Int,
  currentDay: LocalDate,
  english: Boolean,
  localOnly: Boolean,
  emptyLabel: String,
  emptyTag: String,
  cardTag: String,
  palette: GoalsPalette,
  onToggle: (GoalDisplayItem) -> Unit,
  onOpen: (GoalDisplayItem) -> Unit,
  onAdd: () -> Unit,
) {
  val isLargeFont = LocalDensity.current.fontScale >= 1.35f
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .testTag(cardTag),
    shape = RoundedCornerShape(20.dp),
    color = palette.cardBg,
    border = BorderStroke(1.dp, palette.cardBorder),
  ) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
      // Large fonts or narrow cards stack the title above the subtitle.
      val stacked = isLargeFont || maxWidth < 310.dp
      Column(modifier = Modifier.fillMaxWidth()) {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp),
        ) {
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = if (stacked) Alignment.Top else Alignment.CenterVertically,
          ) {
            if (stacked) {
              Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
              ) {
                Text(
                  text = title,
                  color = MaterialTheme.colorScheme.onSurface,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.SemiBold,
                  fontFamily = Onest,
                  lineHeight = 20.sp,
                )
                Text(
                  text = subtitle,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  fontSize = 13.sp,
                  fontFamily = Onest,
                  lineHeight = 18.sp,
                )
              }
            } else {
              Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Text(
                  text = title,
                  color = MaterialTheme.colorScheme.onSurface,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.SemiBold,
                  fontFamily = Onest,
                  lineHeight = 20.sp,
                )
                // weight(1f, fill = false) lets the subtitle use at most the width left after the
                // title and counter without stretching into it. Long subtitles wrap while the
                // title keeps its natural width.
                Text(
                  text = subtitle,
                  modifier = Modifier.weight(1f, fill = false),
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  fontSize = 13.sp,
                  fontFamily = Onest,
                  lineHeight = 18.sp,
                )
              }
            }
            // An empty list shows no counter, so GoalFormat.ratio never gets a zero total from
            // this card.
            if (items.isNotEmpty()) {
              Text(
                text = GoalFormat.ratio(doneCount, items.size, english),
                modifier = Modifier.testTag("$cardTag-counter"),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Onest,
                lineHeight = 18.sp,
              )
            }
          }
          Spacer(modifier = Modifier.height(10.dp))
          // Only one input is used: a year card ignores monthProgress and a month card ignores
          // currentMonthIndex.
          if (isYear) {
            YearSegmentsBar(
              currentMonthIndex = currentMonthIndex,
              palette = palette,
            )
          } else {
            MonthDotProgressBar(
              progress = monthProgress,
              palette = palette,
            )
          }
        }
        HorizontalDivider(color = palette.cardBorder)
        // The add row, and with it onAdd, is reachable only when there are no items; a card with
        // goals offers no add action here.
        if (items.isEmpty()) {
          AddGoalInlineRow(emptyLabel, false, palette, emptyTag, onAdd)
        } else {
          items.forEachIndexed { index, goal ->
            if (index > 0) {
              HorizontalDivider(color = palette.cardBorder)
            }
            // Only goals flagged isCustomDates get a date line, formatted relative to currentDay;
            // the others rely on the card's period.
            val dateLabel = if (goal.isCustomDates) {
              GoalFormat.customDateRange(goal.start, goal.end, currentDay, english)
            } else {
              null
            }
            val statusLabel = GoalFormat.localStatusLabel(goal.status, localOnly, english)
            GoalListRow(
              goal,
              dateLabel,
              statusLabel,
              false,
              english,
              palette,
              { onToggle(goal) },
              { onOpen(goal) },
            )
          }
        }
      }
    }
  }
}

/**
 * Draws a 4 dp track centred in a 10 dp tall canvas, fills it up to the progress point and marks
 * that point with a dot of 4 dp radius.
 */
@Composable
internal fun MonthDotProgressBar(
  progress: Float,
  palette: GoalsPalette,
  tag: String = "goals-month-bar",
) {
  Canvas(
    modifier = Modifier
      .fillMaxWidth()
      .height(10.dp)
      .testTag(tag),
  ) {
    val trackHeight = 4.dp.toPx()
    // This centres the track vertically. At density 1 the canvas is 10 px tall and the track 4 px,
    // so trackY = 5 − 2 = 3.
    val trackY = size.height / 2f - trackHeight / 2f
    val corner = CornerRadius(trackHeight / 2f, trackHeight / 2f)
    drawRoundRect(
      color = palette.track,
      topLeft = Offset(0f, trackY),
      size = Size(size.width, trackHeight),
      cornerRadius = corner,
    )

    val dotRadius = 4.dp.toPx()
    // Progress outside 0..1 is clamped, so 1.4 draws as full and −0.2 as empty.
    val clamped = progress.coerceIn(0f, 1f)
    val trackStartX = dotRadius
    // coerceAtLeast keeps the end at or above the start on canvases narrower than two radii.
    // Otherwise the coerceIn on the next line would get min > max and throw
    // IllegalArgumentException.
    val trackEndX = (size.width - dotRadius).coerceAtLeast(trackStartX)
    // The dot centre is kept one radius from each edge so the dot is never cut off. At density 1
    // with a 300 px width: progress 0 gives 4, 0.5 gives 150 and 1 gives 296.
    val dotX = (size.width * clamped).coerceIn(trackStartX, trackEndX)
    // The filled part runs from 0 to the dot centre, so even at progress 0 a 4 px stub of done
    // colour sits under the dot.
    drawRoundRect(
      color = palette.trackDone,
      topLeft = Offset(0f, trackY),
      size = Size(dotX, trackHeight),
      cornerRadius = corner,
    )
    drawCircle(
      color = palette.trackNow,
      radius = dotRadius,
      center = Offset(dotX, size.height / 2f),
    )
  }
}

/**
 * Draws twelve equal-width month segments with 3 dp gaps. currentMonthIndex is compared with
 * 1..12, so it is 1-based: 3 colours January and February as done, March as now, and the rest as
 * track. A value of 0 or less leaves every segment as track, and 13 or more marks every segment as
 * done.
 */
@Suppress("LongMethod")
@Composable
internal fun YearSegmentsBar(
  currentMonthIndex: Int,
  palette: GoalsPalette,
  tag: String = "goals-year-bar",
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .testTag(tag),
    horizontalArrangement = Arrangement.spacedBy(3.dp),
    verticalAlignment = Alignment.Top,
  ) {
    for (month in 1..12) {
      val isPast = month < currentMonthIndex
      val isCurrent = month == currentMonthIndex
      val color = when {
        isPast -> palette.trackDone
        isCurrent -> palette.trackNow
        else -> palette.track
      }
      Box(
        modifier = Modifier
          .weight(1f)
          .height(4.dp)
          .clip(RoundedCornerShape(2.dp))
          .background(color),
      )
    }
  }
}

/**
 * Lists planned goals under a header showing their count. Each row gets a subtitle from
 * GoalFormat.plannedSubtitle for its period and dates, and there is no add row. An empty list
 * leaves only the header with the count 0.
 */
@Suppress("LongParameterList")
@Composable
internal fun PlannedGoalsCard(
  items: List<GoalDisplayItem>,
  currentDay: LocalDate,
  english: Boolean,
  localOnly: Boolean,
  palette: GoalsPalette,
  onToggle: (GoalDisplayItem) -> Unit,
  onOpen: (GoalDisplayItem) -> Unit,
) {
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .testTag("goals-planned-card"),
    shape = RoundedCornerShape(20.dp),
    color = palette.cardBg,
    border = BorderStroke(1.dp, palette.cardBorder),
  ) {
    Column(modifier = Modifier.fillMaxWidth()) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
      ) {
        Text(
          text = if (english) "Planned" else "Запланировано",
          color = MaterialTheme.colorScheme.onSurface,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = Onest,
          lineHeight = 20.sp,
        )
        Text(
          text = items.size.toString(),
          modifier = Modifier.testTag("goals-planned-count"),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 13.sp,
          fontFamily = Onest,
          lineHeight = 18.sp,
        )
      }
      items.forEach { goal ->
        HorizontalDivider(color = palette.cardBorder)
        // Every row gets a subtitle here, whereas the horizon card adds a date line only for goals
        // with custom dates.
        val subtitle = GoalFormat.plannedSubtitle(goal.period, goal.start, goal.end, currentDay, english)
        val statusLabel = GoalFormat.localStatusLabel(goal.status, localOnly, english)
        GoalListRow(
          goal,
          subtitle,
          statusLabel,
          false,
          english,
          palette,
          { onToggle(goal) },
          { onOpen(goal) },
        )
      }
    }
  }
}
