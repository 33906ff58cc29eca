package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun MealForm(
    graph: PreviewGraph,
    target: String,
    title: String,
    onTitle: (String) -> Unit,
    time: AuthorTime,
    onTime: (AuthorTime) -> Unit,
    meal: AuthorMealValue,
    onChange: (AuthorMealValue) -> Unit,
    enabled: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
    ai: @Composable (Boolean) -> Unit,
    feedback: @Composable () -> Unit,
) {
    // Saveable, so an open picker survives a configuration change.
    var pickerOpen by rememberSaveable { mutableStateOf(false) }
    val compactWidth = compactDayLayout()
    // Saving needs a title, at least one item or manually entered totals.
    val hasContent = title.isNotBlank() || !meal.items.isNullOrEmpty() || meal.totalsManual == true
    // Save stays disabled while the form has no content, even when enabled is true.
    MealFormPage(
        graph = graph,
        target = target,
        meal = meal,
        onChange = onChange,
        enabled = enabled && hasContent,
        mealLabel = tr("Приём пищи", "Meal"),
        saveLabel = tr("Сохранить", "Save"),
        onClose = onClose,
        onSave = onSave,
        header = {
            val (dateLabel, timeLabel) = mealFormHeaderTime(time)
            TextButton(
                onClick = { pickerOpen = true },
                modifier =
                    Modifier
                        .testTag("meal-time")
                        .then(if (compactWidth) Modifier.widthIn(max = 136.dp).heightIn(min = 44.dp) else Modifier),
                contentPadding = if (compactWidth) PaddingValues(horizontal = 8.dp, vertical = 4.dp) else ButtonDefaults.TextButtonContentPadding,
            ) {
                if (compactWidth) {
                    // On narrow screens, date and time are stacked and each can shrink down to 9sp
                    // to fit the 136dp cap.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        FitText(dateLabel, style = MaterialTheme.typography.labelLarge, minFontSize = 9.sp)
                        FitText(timeLabel, style = MaterialTheme.typography.labelLarge, minFontSize = 9.sp)
                    }
                } else {
                    Text("$dateLabel · $timeLabel")
                }
            }
        },
        titleField = {
            OutlinedTextField(
                value = title,
                onValueChange = onTitle,
                modifier = Modifier.fillMaxWidth().testTag("author-title"),
                label = {
                    Text(
                        tr("Как называется приём пищи?", "Name the meal"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                singleLine = true,
            )
        },
        ai = ai,
        feedback = feedback,
    )
    if (pickerOpen) {
        AuthorClockPicker(
            instant = time.start,
            zone = time.zone,
            onDismiss = { pickerOpen = false },
            onDateTimePicked = { chosen ->
                onTime(shiftMealFormTime(time, chosen))
                pickerOpen = false
            },
        )
    }
}

/**
 * Locale.ROOT keeps the digits and separators the same on every device locale.
 */
private val mealCrossDayDate: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)

fun mealFormHeaderTime(time: AuthorTime): Pair<String, String> {
    val start = HumanDates.dateTimeNumeric(time.start, time.zone)
    // With no end, or an end equal to the start, only the start date and time are shown.
    val end = time.end?.takeIf { it != time.start } ?: return start
    val endLocal = HumanDates.dateTimeNumeric(end, time.zone)
    if (start.first == endLocal.first) return start.first to "${start.second}–${endLocal.second}"
    // An unknown zone id falls back to the device zone instead of failing while drawing the
    // header.
    val zone = runCatching { ZoneId.of(time.zone) }.getOrElse { ZoneId.systemDefault() }
    // If the end falls on another day, its day and month (dd.MM) are added before the end time, so
    // the span stays readable.
    return start.first to "${start.second}–${end.atZone(zone).format(mealCrossDayDate)} ${endLocal.second}"
}

fun shiftMealFormTime(time: AuthorTime, chosenLocalStart: LocalDateTime): AuthorTime {
    val zone = ZoneId.of(time.zone)
    // The current start offset is the preferred one, so in a DST overlap the meal keeps the offset
    // it already had. In a gap, java.time moves the local time forward by the gap length.
    val zoned = ZonedDateTime.ofLocal(chosenLocalStart, zone, time.start.atZone(zone).offset)
    val shifted = AuthorTime.shifted(time, zoned.toInstant())
    return shifted.copy(
        startOffsetSeconds = zoned.offset.totalSeconds,
        endOffsetSeconds = shifted.end?.let { instant -> zone.rules.getOffset(instant).totalSeconds },
    )
}
