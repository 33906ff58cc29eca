/*
 * Builds two parts of a goal form: a radio-style picker of three period tiles and a dialog for
 * choosing a custom start and end date. GoalHorizonTiles lays the tiles out in a row or a column,
 * passes each one its period key, and reports a click back through onSelect; the caller owns the
 * selection and passes it back in as selectedPeriod. Each GoalHorizonTile takes its colors from
 * the selection and dark flags, and its labels from GoalFormat. The dialog keeps both dates as raw
 * strings, re-parses them on every recomposition, and hands the raw strings to onApply.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun GoalHorizonTiles(
    selectedPeriod: String,
    currentDay: LocalDate,
    english: Boolean,
    dark: Boolean,
    palette: GoalsPalette,
    onSelect: (String) -> Unit,
) {
    // The system font scale decides the layout: 1.3 keeps the three tiles side by side, while 1.5
    // crosses the 1.45 threshold and stacks them.
    val fontScale = LocalDensity.current.fontScale
    // Large font scales stack the tiles vertically so the labels stay readable
    val useVertical = fontScale >= 1.45f
    // These keys go unchanged to onSelect, to the selection check and into each test tag; a
    // selectedPeriod outside this list leaves every tile unselected.
    val periods = listOf("WEEK", "MONTH", "YEAR")

    if (useVertical) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            periods.forEach { period ->
                val selectPeriod = remember(onSelect, period) { { onSelect(period) } }
                GoalHorizonTile(
                    period = period,
                    isSelected = selectedPeriod == period,
                    currentDay = currentDay,
                    english = english,
                    dark = dark,
                    palette = palette,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = selectPeriod,
                )
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            periods.forEach { period ->
                val selectPeriod = remember(onSelect, period) { { onSelect(period) } }
                GoalHorizonTile(
                    period = period,
                    isSelected = selectedPeriod == period,
                    currentDay = currentDay,
                    english = english,
                    dark = dark,
                    palette = palette,
                    modifier = Modifier.weight(1f),
                    onClick = selectPeriod,
                )
            }
        }
    }
}

/**
 * Draws one period tile as a selectable card whose title and subtitle come from GoalFormat for the
 * given period, day and language.
 */
@Composable
private fun GoalHorizonTile(
    period: String,
    isSelected: Boolean,
    currentDay: LocalDate,
    english: Boolean,
    dark: Boolean,
    palette: GoalsPalette,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // A selected tile uses fixed colors chosen only by the dark flag and ignores the palette; an
    // unselected tile uses the palette card background and theme text colors.
    val containerColor = when {
        isSelected && dark -> Color(0xFF2D5341)
        isSelected -> Color(0xFFCFE9D6)
        else -> palette.cardBg
    }
    val borderColor = if (isSelected) palette.trackNow else palette.outlineBorder
    val titleColor = when {
        isSelected && dark -> Color(0xFFECF1E9)
        isSelected -> Color(0xFF0F2E20)
        else -> colorScheme.onSurface
    }
    val subtitleColor = when {
        isSelected && dark -> Color(0xFFCFE9D6)
        isSelected -> Color(0xFF0F2E20)
        else -> colorScheme.onSurfaceVariant
    }

    val tileShape = RoundedCornerShape(16.dp)
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the click ripple follow the rounded shape. Padding comes after clickable, so the padded
    // area also takes touches. The selected semantics together with Role.RadioButton let
    // accessibility services read the tiles as a single-choice group.
    Column(
        modifier = modifier
            .heightIn(min = 64.dp)
            .clip(tileShape)
            .background(containerColor)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = borderColor,
                shape = tileShape,
            )
            .semantics {
                selected = isSelected
            }
            .clickable(
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("goal-form-period-" + period),
        verticalArrangement = Arrangement.Center,
    ) {
        // Title and subtitle are each held to one line with an ellipsis, so in a row all tiles
        // keep the same height above the 64.dp minimum.
        Text(
            text = GoalFormat.periodName(period, english),
            color = titleColor,
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            fontFamily = onest,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = GoalFormat.formPeriodTileSubtitle(period, currentDay, english),
            color = subtitleColor,
            fontSize = 12.sp,
            fontFamily = onest,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
fun GoalCustomDatesDialog(
    initialStart: String,
    initialEnd: String,
    english: Boolean,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit,
) {
    // The saveable state outlives configuration changes, and keying it on both initial values
    // resets the fields whenever the caller opens the dialog with new defaults.
    var startRaw by rememberSaveable(initialStart, initialEnd) { mutableStateOf(initialStart) }
    var endRaw by rememberSaveable(initialStart, initialEnd) { mutableStateOf(initialEnd) }
    // LocalDate.parse reads the ISO yyyy-MM-dd form; runCatching turns any parse failure into
    // null, including the empty string a cleared picker leaves behind through orEmpty.
    val startDate = runCatching { LocalDate.parse(startRaw) }.getOrNull()
    val endDate = runCatching { LocalDate.parse(endRaw) }.getOrNull()
    // Unparsable dates are treated as invalid too
    val endBeforeStart = startDate == null || endDate == null || endDate < startDate

    AlertDialog(
        modifier = Modifier.testTag("goal-custom-dates-dialog"),
        onDismissRequest = onDismiss,
        title = {
            Text(if (english) "Custom dates" else "Свои даты")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                HumanDatePickerButton(
                    label = if (english) "Start date" else "Начало периода",
                    value = startRaw,
                    modifier = Modifier.testTag("goal-custom-start"),
                    onChange = { startRaw = it.orEmpty() },
                )
                HumanDatePickerButton(
                    label = if (english) "End date" else "Конец периода",
                    value = endRaw,
                    modifier = Modifier.testTag("goal-custom-end"),
                    onChange = { endRaw = it.orEmpty() },
                )
                // The same message appears for an unparsable date even though its wording speaks
                // only of order; choosing the same day for start and end shows no error, because
                // the check uses a strict less-than.
                if (endBeforeStart) {
                    Text(
                        text = if (english) "End date cannot be earlier than start date" else "Конец периода не может быть раньше начала",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("goal-custom-dates-error"),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("goal-custom-apply"),
                enabled = !endBeforeStart,
                onClick = { onApply(startRaw, endRaw) },
            ) { Text(if (english) "Apply" else "Применить") }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("goal-custom-cancel"),
                onClick = onDismiss,
            ) { Text(if (english) "Cancel" else "Отмена") }
        },
    )
}
