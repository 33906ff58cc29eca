/*
 * Lays out the rows of the Goals tab: the header, the week card, example goals, goal rows, the add
 * row, the carry pill and the check circle. Every colour comes from the GoalsPalette passed in,
 * and every text picks English or Russian from the english flag. None of these keeps state; each
 * tap is handed to a caller lambda. WeekHeroCard builds one GoalListRow per active week goal plus
 * an AddGoalInlineRow. GoalListRow adds a GoalCheckCircleButton only when it is given a toggle.
 * Counts, dates, status labels and progress fractions come from GoalFormat.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** The Goals tab header: the date and, when there are any, the way to past goals. */
@Composable
internal fun GoalsHeader(date: LocalDate, hasPast: Boolean, english: Boolean, palette: GoalsPalette, onPast: () -> Unit) {
  Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    // The date takes weight 1, which keeps the past-goals button pinned to the end.
    Text(
      GoalFormat.headerDate(date, english),
      Modifier.weight(1f),
      fontFamily = Onest,
      fontSize = 22.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The history button is shown only when past goals exist; its icon text serves as the content
    // description.
    if (hasPast) IconButton(onPast, Modifier.testTag("goals-past-open")) {
      Icon(Icons.Outlined.History, if (english) "Past goals" else "Прошлые цели", tint = palette.chevron)
    }
  }
}

/** The week card: its goals with their checks, the add row and the way to the assistant. */
@Composable
internal fun WeekHeroCard(
  snapshot: GoalsSnapshot,
  english: Boolean,
  localOnly: Boolean,
  palette: GoalsPalette,
  onToggle: (GoalDisplayItem) -> Unit,
  onOpenTask: (GoalDisplayItem) -> Unit,
  onAdd: () -> Unit,
  onAssistant: () -> Unit,
) {
  // The all-done flag comes from the snapshot's mode, not from comparing counts here, and it is
  // passed on to the week counter.
  val allDone = snapshot.weekHeroMode == WeekHeroMode.ALL_DONE
  Surface(
    Modifier.fillMaxWidth().testTag("goals-week-card"),
    shape = RoundedCornerShape(20.dp),
    color = palette.heroBg,
    border = palette.heroBorder?.let { BorderStroke(1.dp, it) },
  ) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(if (english) "Week" else "Неделя", color = palette.heroText, fontFamily = Onest, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
      Text(
        GoalFormat.weekCounter(snapshot.activeWeekDoneCount, snapshot.activeWeek.size, allDone, english) + " · " +
          GoalFormat.daysLeftInline(snapshot.weekDaysRemaining, english),
        color = palette.heroSub,
        fontFamily = Onest,
        fontSize = 13.sp,
      )
      // The bar is drawn only for a non-empty week, so the division never divides by zero. For
      // example, 2 done out of 5 gives 0.4.
      if (snapshot.activeWeek.isNotEmpty()) LinearProgressIndicator(
        progress = { snapshot.activeWeekDoneCount.toFloat() / snapshot.activeWeek.size },
        modifier = Modifier.fillMaxWidth(),
        color = palette.heroBarDone,
        trackColor = palette.heroBarFuture,
      )
      // A divider comes before every goal, so the first goal is also separated from the bar and
      // counter above it.
      snapshot.activeWeek.forEach { goal ->
        HorizontalDivider(color = palette.heroDivider)
        // Positional arguments: no date label, the local status as subtitle, no progress bar, and
        // a toggle, so every week goal gets a check.
        GoalListRow(
          goal,
          null,
          GoalFormat.localStatusLabel(goal.status, localOnly, english),
          false,
          english,
          palette,
          { onToggle(goal) },
          { onOpenTask(goal) },
        )
      }
      // Marked prominent, so the add row uses the accent colour inside the week card.
      AddGoalInlineRow(if (english) "Add a goal for the week" else "Добавить цель на неделю", true, palette, "goals-week-add", onAdd)
      TextButton(onAssistant, Modifier.testTag("goals-assistant")) {
        Text(if (english) "Formulate goals with the assistant" else "Сформулировать цели с ассистентом", color = palette.heroAccent)
      }
    }
  }
}

/** Example goals shown while every horizon is empty; one tap starts a week goal with its text. */
@Composable
internal fun GoalExamplesBlock(english: Boolean, palette: GoalsPalette, onUse: (String) -> Unit) {
  Column(Modifier.fillMaxWidth().testTag("goals-examples"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(if (english) "For example" else "Например", color = palette.doneText, fontFamily = Onest, fontSize = 13.sp)
    // Each example is its own button, and onUse receives that exact text.
    GoalFormat.examples(english).forEach { example ->
      Text(
        example,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, palette.outlineBorder, RoundedCornerShape(10.dp))
          .clickable(role = Role.Button) { onUse(example) }.padding(horizontal = 12.dp, vertical = 10.dp),
        fontFamily = Onest,
        fontSize = 14.sp,
      )
    }
  }
}

/** One goal row: its check (when it can be toggled), its text, date and status lines; a tap opens it. */
@Composable
internal fun GoalListRow(
  item: GoalDisplayItem,
  dateLabel: String? = null,
  subtitleText: String?,
  showProgressBar: Boolean,
  english: Boolean,
  palette: GoalsPalette,
  onToggleDone: (() -> Unit)? = null,
  onOpen: () -> Unit,
) {
  // A blank goal text is replaced by a placeholder, which is used both as the visible title and in
  // the check's description.
  val title = item.text.ifBlank { if (english) "Empty goal" else "Пустая цель" }
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    // The check appears only when a toggle is given; without it, the text starts at the row's
    // edge.
    if (onToggleDone != null) GoalCheckCircleButton(item.completed, title, false, english, palette, "goal-check-${item.id}", onToggleDone)
    // The minimum height is 44.dp for touch, and the clip comes before clickable so the ripple
    // follows the rounded corners.
    Column(
      Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onOpen)
        .padding(start = 4.dp, top = 6.dp, bottom = 6.dp).testTag("goal-row-${item.id}"),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // Completed goals are struck through and drawn in the done colour.
      Text(
        title,
        color = if (item.completed) palette.doneText else MaterialTheme.colorScheme.onSurface,
        textDecoration = if (item.completed) TextDecoration.LineThrough else null,
        fontSize = 15.sp,
        fontFamily = Onest,
      )
      // The date comes first, then the subtitle; either one is skipped when it is null.
      listOfNotNull(dateLabel, subtitleText).forEach { Text(it, color = palette.doneText, fontSize = 12.sp, fontFamily = Onest) }
      // The fraction is computed from the goal's start, end and today's date, read by
      // LocalDate.now() when the lambda runs.
      if (showProgressBar) LinearProgressIndicator(
        progress = { GoalFormat.customPeriodProgress(item.start, item.end, LocalDate.now()) },
        modifier = Modifier.fillMaxWidth(),
        color = palette.trackNow,
        trackColor = palette.track,
      )
    }
  }
}

/** The row that adds a goal. */
@Composable
internal fun AddGoalInlineRow(label: String, prominent: Boolean, palette: GoalsPalette, tag: String, onAdd: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onAdd)
      .padding(horizontal = 8.dp).testTag(tag),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Prominent rows use the accent colour for the icon and text, while other rows use the chevron
    // colour.
    Icon(Icons.Outlined.Add, null, tint = if (prominent) palette.heroAccent else palette.chevron)
    Text(label, Modifier.padding(start = 8.dp), color = if (prominent) palette.heroAccent else palette.chevron, fontFamily = Onest, fontSize = 14.sp)
  }
}

/** The pill that carries a goal over; [carried] marks it as done. */
@Composable
internal fun CarryPillButton(
  label: String,
  enabled: Boolean,
  emphasized: Boolean,
  carried: Boolean,
  palette: GoalsPalette,
  tag: String,
  onClick: () -> Unit,
) {
  // RoundedCornerShape(50) is 50 percent, which rounds the ends into a pill. Emphasized pills get
  // a checkedFill tint at 15% alpha. When disabled, the pill is still drawn but ignores taps. The
  // carried flag changes only the text colour.
  Text(
    label,
    Modifier.clip(RoundedCornerShape(50)).background(if (emphasized) palette.checkedFill.copy(alpha = .15f) else palette.cardBg)
      .border(1.dp, palette.outlineBorder, RoundedCornerShape(50)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 6.dp).testTag(tag),
    color = if (carried) palette.doneText else MaterialTheme.colorScheme.onSurface,
    fontFamily = Onest,
    fontSize = 12.sp,
  )
}

/** The round check that marks a goal done or not done. */
@Composable
internal fun GoalCheckCircleButton(
  checked: Boolean,
  title: String,
  large: Boolean,
  english: Boolean,
  palette: GoalsPalette,
  tag: String,
  onToggle: () -> Unit,
) {
  // The description names the action a tap would take. For example, a checked goal "Run" in
  // English reads "Mark not done: Run".
  val description = if (checked) (if (english) "Mark not done: " else "Снять отметку: ") + title
  else (if (english) "Mark done: " else "Отметить выполненной: ") + title
  // The outer box is the touch target (40.dp, or 48.dp when large), with the checkbox role and the
  // description for accessibility; the drawn circle inside is smaller.
  Box(
    Modifier.size(if (large) 48.dp else 40.dp).clip(CircleShape).clickable(role = Role.Checkbox, onClick = onToggle)
      .semantics { contentDescription = description }.testTag(tag),
    contentAlignment = Alignment.Center,
  ) {
    // When checked, the fill and border share checkedFill. When unchecked, the circle has the
    // surface fill and the uncheckedBorder outline.
    Box(
      Modifier.size(if (large) 26.dp else 22.dp).clip(CircleShape)
        .background(if (checked) palette.checkedFill else MaterialTheme.colorScheme.surface)
        .border(1.5.dp, if (checked) palette.checkedFill else palette.uncheckedBorder, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      // The check mark is drawn only while the goal is checked.
      if (checked) Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), tint = palette.checkedMark)
    }
  }
}
