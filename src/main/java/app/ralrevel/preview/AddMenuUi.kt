/*
 * The bottom-sheet menu for starting a new entry lets the user tap one of seven kind tiles, and
 * the tap hands that kind's key and the current entry time to onChoose. The time lives in saveable
 * state, and two paths can change it. AuthorClockPicker's confirmed pick is resolved through
 * AddMenuTime.pick. AuthorTimeFields edit the time directly and report per-field validity into a
 * map that they receive through LocalAuthorValidity. A failed pick opens the exact-time fields
 * with a message; a successful pick clears that map and bumps a counter so the fields rebuild from
 * the new time. AddTile and AddIcon turn each kind key into its paint, label and icon.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/** Saves the add-menu time as its canonical wire JSON. */
private val AddTimeSaver = Saver<AuthorTime, String>(
    save = { canonical(it.wire()) },
    restore = { AuthorTime.read(JSONObject(it)) },
)

/**
 * The «+» menu: picks an entry kind together with its time, which can be
 * changed by a clock tap or through the exact-time fields.
 */
@Composable
fun AuthorAddMenu(
    day: LocalDate,
    onDismiss: () -> Unit,
    initialTime: AuthorTime? = null,
    onChoose: (String, AuthorTime) -> Unit,
) {
    // Read once per composition because the semantics block and the picker's onConfirm lambda
    // branch on it when they build their text.
    val isEnglish = english()
    val systemZone = ZoneId.systemDefault()
    // AddTimeSaver keeps the time across recreation as canonical JSON. The initializer runs only
    // on first composition, so a later change to initialTime or day is not picked up. Without
    // initialTime, AddMenuTime.initial derives the time from day, the current instant and the
    // device zone.
    val state = rememberSaveable(stateSaver = AddTimeSaver) {
        mutableStateOf(initialTime ?: AddMenuTime.initial(day, Instant.now(), systemZone))
    }
    val showPicker = rememberSaveable { mutableStateOf(false) }
    val showExact = rememberSaveable { mutableStateOf(false) }
    // This counter serves only as the key around the exact-time fields. Each increment discards
    // their internal state, so they re-read state.value.
    val rebuild = rememberSaveable { mutableIntStateOf(0) }
    val timeError = rememberSaveable { mutableStateOf<String?>(null) }
    // Remember-owned author-validity state; `canSave` = "no invalid field".
    val authorStatus = remember { mutableStateMapOf<String, Boolean>() }
    // While the fields are hidden, the map is ignored and the tiles stay enabled. While they are
    // shown, every recorded value must be true; an empty map also passes, since all() on no
    // elements is true. For example, one true entry plus one false entry gives false and disables
    // all seven tiles.
    val canSave = !showExact.value || authorStatus.values.all { it }

    val value = state.value
    // ZoneId.of throws on an unparsable id, so the label falls back to the device zone instead of
    // failing. today is taken in the same zone, so the label's idea of "today" matches the entry's
    // zone.
    val zone = runCatching { ZoneId.of(value.zone) }.getOrDefault(systemZone)
    val today = LocalDate.now(zone)
    // The same stamp is used for the visible chip text and inside the chip's accessibility
    // description.
    val stamp = AddMenuTime.label(value, today, isEnglish)
    // The sheet opens fully expanded, with no half-height resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Bounded height: the exact-time fields scroll inside the
                // menu instead of growing the sheet.
                .heightIn(max = 680.dp)
                .authorVerticalScroll()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                .testTag("add-entry-menu"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: the title and the entry-time chip.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Новая запись", "New entry"),
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Quiet transparent chip with the entry time; a tap opens the
                // clock picker, and the contentDescription carries the time
                // plus «Change».
                val chipShape = RoundedCornerShape(14.dp)
                // A tap only raises showPicker; the picker dialog itself is composed after the
                // sheet, outside it.
                Surface(
                    onClick = { showPicker.value = true },
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .testTag("add-time")
                        .semantics {
                            contentDescription = if (isEnglish) {
                                "Entry time: $stamp. Change"
                            } else {
                                "Время записи: $stamp. Изменить"
                            }
                        },
                    shape = chipShape,
                    color = Color.Transparent,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // One line without wrapping keeps the chip from growing taller than the
                        // title row.
                        Text(
                            stamp,
                            color = MaterialTheme.colorScheme.primary,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
            // A failed clock pick shows its reason inside the menu.
            timeError.value?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("add-time-error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Row 1: Meal / Note / Water as prominent tiles; row 2: Sleep /
            // Workout / Run / Weight as quiet tiles. All tiles are disabled
            // while an exact-time field is invalid.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each key is also the tile's test tag suffix and the selector in AddTile and
                // AddIcon, so a renamed key must change in all of them. onClick reads state.value
                // at tap time, so the latest picked or typed time is what gets sent.
                listOf("meal", "note", "HYDRATION").forEach { key ->
                    AddTile(
                        key = key,
                        prominent = true,
                        enabled = canSave,
                        modifier = Modifier.weight(1f),
                        onClick = { onChoose(key, state.value) },
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf("sleep", "exercise", "run", "WEIGHT").forEach { key ->
                    AddTile(
                        key = key,
                        prominent = false,
                        enabled = canSave,
                        modifier = Modifier.weight(1f),
                        onClick = { onChoose(key, state.value) },
                    )
                }
            }
            // The exact-time group is hidden by default; it opens on demand
            // (toggle below) or automatically when a picked time fails to
            // resolve.
            run {
                // Clearing on collapse matters for the next open: the fields then start with an
                // empty map instead of stale false entries from the last session.
                TextButton(
                    onClick = {
                        // Collapsing drops the fields' validity state.
                        if (showExact.value) authorStatus.clear()
                        showExact.value = !showExact.value
                    },
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .testTag("add-exact"),
                ) {
                    Text(
                        if (showExact.value) {
                            tr("Скрыть точное время", "Hide exact time")
                        } else {
                            tr("Точное время и часовой пояс", "Exact time and time zone")
                        },
                    )
                }
                if (showExact.value) {
                    // A successful clock pick rebuilds the fields from state.
                    key(rebuild.intValue) {
                        // The same map instance is read by canSave, so a field that reports itself
                        // invalid disables the tiles on the next recomposition.
                        CompositionLocalProvider(LocalAuthorValidity provides authorStatus) {
                            // Any edit clears the pick error, because that message describes an
                            // earlier clock pick and not the value now in the fields.
                            AuthorTimeFields(
                                value = state.value,
                                takenAt = false,
                                trustedIanaZones = true,
                                onChange = {
                                    state.value = it
                                    timeError.value = null
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    if (showPicker.value) {
        // The picker starts from the current start and zone. Whether the pick succeeds or fails,
        // showPicker is reset after the result is handled, so the dialog closes either way.
        AuthorClockPicker(
            initial = state.value.start,
            zone = state.value.zone,
            onDismiss = { showPicker.value = false },
            onConfirm = { chosen ->
                runCatching { AddMenuTime.pick(state.value, chosen) }
                    .onSuccess {
                        // The order matters: the new time is stored, the error and the old
                        // validity entries are dropped, and then the key bump recreates the fields
                        // so they show the picked value and not text typed earlier.
                        state.value = it
                        timeError.value = null
                        authorStatus.clear()
                        rebuild.intValue += 1
                    }
                    .onFailure {
                        // A skipped or ambiguous time opens the exact-time
                        // fields and shows the reason.
                        showExact.value = true
                        // The English message is fixed. The Russian one prefers the exception's
                        // own message and falls back to a generic prompt when the message is null.
                        timeError.value = if (isEnglish) {
                            "This local time is skipped or ambiguous in the time zone. " +
                                "Specify the offset below."
                        } else {
                            "${it.message ?: "Проверьте дату и время"} · " +
                                "уточните смещение часового пояса ниже"
                        }
                    }
                showPicker.value = false
            },
        )
    }
}

/**
 * Add-menu tile: the kind's accent icon above a fitted label. A prominent
 * tile is filled with the kind's paint when that fill is visible; the icon
 * and the fill both come from `entryPaint`.
 */
@Composable
private fun AddTile(
    key: String,
    prominent: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The else branch covers "HYDRATION" and also any unrecognised key, so an unknown key renders
    // with the water paint and the Water label.
    val paint = entryPaint(
        when (key) {
            "meal" -> "kind:MEAL"
            "note" -> "kind:NOTE"
            "sleep" -> "kind:SLEEP"
            "exercise" -> "kind:EXERCISE"
            "run" -> "activity:running"
            "WEIGHT" -> "kind:WEIGHT"
            else -> "kind:HYDRATION"
        },
    )
    val label = when (key) {
        "meal" -> tr("Приём пищи", "Meal")
        "note" -> tr("Текстовая заметка", "Text note")
        "sleep" -> tr("Сон", "Sleep")
        "exercise" -> tr("Тренировка", "Workout")
        "run" -> tr("Бег", "Run")
        "WEIGHT" -> tr("Вес", "Weight")
        else -> tr("Вода", "Water")
    }
    // Only prominent tiles whose paint fill is not fully transparent get filled. A row-1 tile
    // whose fill has alpha 0 stays transparent like the row-2 tiles.
    val fill = prominent && paint.fill.alpha > 0f
    val onSurface = MaterialTheme.colorScheme.onSurface
    // enabled=false blocks clicks, and the 0.5 alpha gives the visual cue for the same state.
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = if (prominent) 92.dp else 72.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .testTag("add-$key"),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = if (fill) paint.fill else Color.Transparent,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is tinted with the paint's accent, at 28 dp for a prominent tile and 22 dp
            // otherwise.
            AddIcon(key, Modifier.size(if (prominent) 28.dp else 22.dp), paint.accent)
            // The label shrinks to fit the tile, down to 8 sp.
            FitText(
                label,
                MaterialTheme.typography.labelMedium.copy(color = onSurface),
                8.sp,
            )
        }
    }
}

/**
 * Each icon has a null content description because the label beneath it names the tile. The else
 * branch gives the weight icon for "WEIGHT" and for any unrecognised key, unlike AddTile, whose
 * default is hydration.
 */
@Composable
private fun AddIcon(key: String, modifier: Modifier, tint: Color) {
    when (key) {
        "HYDRATION" -> Icon(Icons.Outlined.WaterDrop, null, modifier, tint = tint)
        "sleep" -> Icon(painterResource(R.drawable.ic_sleep), null, modifier, tint = tint)
        "meal" -> Icon(painterResource(R.drawable.ic_meal), null, modifier, tint = tint)
        "exercise" -> Icon(
            Icons.AutoMirrored.Outlined.DirectionsWalk,
            null,
            modifier,
            tint = tint,
        )
        "run" -> Icon(painterResource(R.drawable.ic_workout), null, modifier, tint = tint)
        "note" -> Icon(painterResource(R.drawable.ic_note), null, modifier, tint = tint)
        else -> Icon(Icons.Outlined.MonitorWeight, null, modifier, tint = tint)
    }
}
