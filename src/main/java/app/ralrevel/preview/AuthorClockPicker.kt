/*
 * Lets the user change the date and the hour and minute of an instant, as seen in a given zone,
 * and reports the result as a LocalDateTime. AuthorClockPicker turns the instant into local time
 * in that zone. It keeps the chosen day as an epoch-day number in saveable state and the time in a
 * 24-hour picker state. Apply hands the source, day, hour and minute to AuthorClock.apply. The
 * date button raises a flag that stacks ClockDatePicker on top; picking there writes the day back
 * and lowers the flag.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Apply only calls onConfirm and does not call onDismiss, so the caller that composes this dialog
 * decides when it closes; cancel, back and outside taps all go to onDismiss.
 */
@Composable
internal fun AuthorClockPicker(
    initial: Instant,
    zone: String,
    onDismiss: () -> Unit,
    onConfirm: (LocalDateTime) -> Unit,
) {
    // Used only by AuthorClock.label to render the date button text.
    val en = english()
    // ZoneId.of throws a DateTimeException for an unknown or malformed zone id. This is recomputed
    // on each recomposition, but the remembered states below take their starting values from it
    // only once.
    val source = initial.atZone(ZoneId.of(zone)).toLocalDateTime()
    // The day is held as a Long epoch day so rememberSaveable can keep it across recreation
    // without a custom saver; for example 1970-01-02 is stored as 1. It has no keys, so a later
    // change to initial does not reset it.
    val selectedDay = rememberSaveable { mutableLongStateOf(source.toLocalDate().toEpochDay()) }
    var showDate by rememberSaveable { mutableStateOf(false) }
    // Starts from the source's hour and minute; a new initial after the first composition does not
    // move it.
    val timePickerState = rememberTimePickerState(source.hour, source.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        AuthorClock.apply(
                            source,
                            LocalDate.ofEpochDay(selectedDay.longValue),
                            timePickerState.hour,
                            timePickerState.minute,
                        ),
                    )
                },
                modifier = Modifier.testTag("clock-apply"),
            ) { Text(tr("Применить", "Apply")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("clock-cancel")) {
                Text(tr("Отмена", "Cancel"))
            }
        },
        title = { Text(tr("Дата и время", "Date and time")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr("Дата", "Date"), style = MaterialTheme.typography.labelLarge)
                OutlinedButton(
                    onClick = { showDate = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("clock-date"),
                ) {
                    Icon(
                        Icons.Outlined.CalendarMonth,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // This reads the epoch day on every recomposition, so the label follows a pick
                    // made in the date dialog.
                    Text(
                        AuthorClock.label(
                            LocalDate.ofEpochDay(selectedDay.longValue),
                            en,
                        ),
                    )
                }
                Text(tr("Время", "Time"), style = MaterialTheme.typography.labelLarge)
                TimeInput(
                    state = timePickerState,
                    modifier = Modifier.testTag("clock-time"),
                )
                Text(
                    tr(
                        "Секунды и наносекунды сохраняются; точный ввод доступен в форме.",
                        "Seconds and nanoseconds are kept; exact input is available in the form.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
    // The date dialog is composed after the AlertDialog and so appears above it. The flag is
    // saveable, so an open picker comes back after recreation.
    if (showDate) {
        // Closing the picker removes it from composition, so each opening builds fresh picker
        // state from the currently selected day.
        val day = LocalDate.ofEpochDay(selectedDay.longValue)
        ClockDatePicker(
            day = day,
            onDismiss = { showDate = false },
            onPick = {
                selectedDay.longValue = it.toEpochDay()
                showDate = false
            },
        )
    }
}

/**
 * Shows a full calendar dialog when AuthorClock.calendarFits accepts the screen width in dp.
 * Otherwise it shows a near-full-width dialog locked to text input, with its own action row.
 */
@Composable
internal fun ClockDatePicker(
    day: LocalDate,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    val fitsCalendar = AuthorClock.calendarFits(LocalConfiguration.current.screenWidthDp)
    val state = rememberDatePickerState(
        initialSelectedDateMillis = AuthorClock.millis(day).takeIf {
            AuthorClock.selectable(day, DatePickerDefaults.YearRange)
        },
        initialDisplayMode = if (fitsCalendar) DisplayMode.Picker else DisplayMode.Input,
    )
    // Narrow screens only get the text input mode.
    if (!fitsCalendar && state.displayMode != DisplayMode.Input) {
        // Remembered state keeps its old mode when the width shrinks, for example after rotation.
        // The write runs in SideEffect, after composition succeeds, rather than during composition
        // itself.
        SideEffect { state.displayMode = DisplayMode.Input }
    }
    // Select is enabled only while a date is selected, and AuthorClock.day converts the UTC millis
    // from the picker back to a LocalDate.
    val confirm: @Composable () -> Unit = {
        TextButton(
            onClick = { state.selectedDateMillis?.let { onPick(AuthorClock.day(it)) } },
            enabled = state.selectedDateMillis != null,
            modifier = Modifier.testTag("clock-date-apply"),
        ) { Text(tr("Выбрать", "Select")) }
    }
    val cancel: @Composable () -> Unit = {
        TextButton(onClick = onDismiss, modifier = Modifier.testTag("clock-date-cancel")) {
            Text(tr("Отмена", "Cancel"))
        }
    }
    if (fitsCalendar) {
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = confirm,
            dismissButton = cancel,
        ) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                DatePicker(state = state, modifier = Modifier.testTag("clock-date-picker"))
            }
        }
    } else {
        // With usePlatformDefaultWidth off, the Surface can span the screen except for its 8 dp
        // side padding.
        BasicAlertDialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
                shape = DatePickerDefaults.shape,
                color = DatePickerDefaults.colors().containerColor,
                tonalElevation = DatePickerDefaults.TonalElevation,
            ) {
                Column {
                    // The picker scrolls so the action row below stays visible.
                    Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                        DatePicker(
                            state = state,
                            modifier = Modifier.testTag("clock-date-picker"),
                            title = { Text(tr("Выберите дату", "Select date")) },
                            headline = null,
                            showModeToggle = false,
                        )
                    }
                    Row(
                        modifier = Modifier.align(Alignment.End).padding(end = 6.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Cancel comes before confirm, the same order the standard dialog uses for
                        // its actions.
                        cancel()
                        confirm()
                    }
                }
            }
        }
    }
}
