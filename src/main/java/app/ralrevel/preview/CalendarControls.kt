/*
 * Shows a day's calendar plans and the controls for which calendars feed them. CalendarOnDay keeps
 * collecting plans for one day while the screen is resumed. CalendarControls holds local state for
 * permission, readable calendars and selected ids. Its refresh reloads that state on IO and writes
 * it on Main. After a permission result, a button press or a checkbox toggle, it reloads and asks
 * g.calendars to collect the day again. Its status line comes from g.calendars.status, which
 * refresh overwrites on failure.
 */
package app.ralrevel.preview

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CalendarOnDay(g: PreviewGraph, day: LocalDate, settingsKey: String = "") {
    val owner = LocalLifecycleOwner.current
    val admittedSettings = g.admissionChanges.collectAsState().value
    // Changing the day, owner, settingsKey or admitted settings restarts collection, and
    // repeatOnLifecycle cancels the block below RESUMED and reruns it on resume.
    LaunchedEffect(day, owner, settingsKey, admittedSettings) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            g.calendars.collect(day, owner.lifecycle)
            // Keeps the block suspended after collect returns, so it ends only when the lifecycle
            // leaves RESUMED or the effect restarts.
            awaitCancellation()
        }
    }
}

@Composable
fun CalendarControls(g: PreviewGraph, day: LocalDate) {
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    val calendars = remember { mutableStateOf(emptyList<SourceCalendar>()) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val granted = remember { mutableStateOf(false) }
    val feedStatus = g.calendars.status.collectAsState().value
    suspend fun refresh() = try {
        withContext(Dispatchers.IO) {
            val access = g.calendars.source.permitted()
            val all = if (access) g.calendars.source.calendars() else emptyList()
            val allowed = g.calendars.collector().selected()
            // In "ALL" mode every readable calendar counts as selected on top of the stored ids,
            // so stored {a} with calendars [a, b] gives {a, b}. Otherwise only the stored ids
            // count.
            val effective =
                if (nullable(g.settings.load().body, "calendarMode") == "ALL") allowed + all.map { it.id }
                else allowed
            // Compose state is written back on the main thread after the IO work.
            withContext(Dispatchers.Main) {
                granted.value = access
                calendars.value = all
                selected.value = effective
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled scope stops instead of being reported as an
        // unavailable list.
        throw error
    } catch (_: Exception) {
        // Any other failure keeps the previous lists and selection and only replaces the status
        // text.
        g.calendars.status.value = "Список календарей недоступен · прежние планы сохранены"
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        scope.launch {
            refresh()
            // Refresh runs even on denial so the button label follows the real permission, but
            // plans are collected only when access was granted.
            if (allowed) g.calendars.collect(day, owner.lifecycle)
        }
    }
    // First load on entering composition.
    LaunchedEffect(Unit) { runCatching { refresh() } }
    Text(
        tr(
            "Планы из выбранных календарей показываются в ленте открытого дня. RalreVel только читает календарь; изменения в RalreVel остаются в дневнике.",
            "Plans from the chosen calendars are shown on the feed of the open day. RalreVel only reads the calendar; changes made in RalreVel stay in the diary.",
        ),
    )
    Button(
        onClick = {
            if (granted.value) scope.launch {
                refresh()
                g.calendars.collect(day, owner.lifecycle)
            }
            else permission.launch("android.permission.READ_CALENDAR")
        },
        modifier = Modifier.fillMaxWidth().testTag("access-calendar-grant"),
    ) { Text(if (granted.value) tr("Обновить планы дня", "Refresh the plans of the day") else tr("Разрешить чтение календаря", "Allow reading the calendar")) }
    calendars.value.forEach { calendar ->
        val checked = calendar.id in selected.value
        CheckRow(
            checked,
            "${calendar.name} · ${calendar.account}",
            Modifier.fillMaxWidth(),
        ) { wanted ->
            scope.launch {
                withContext(Dispatchers.IO) {
                    g.calendars.collector().select(
                        calendar.id,
                        wanted,
                        selected.value + calendars.value.map { it.id },
                    )
                }
                // Reloads state after the saved choice so the checkbox and the "ALL" expansion
                // match storage, then collects plans for the new selection.
                refresh()
                g.calendars.collect(day, owner.lifecycle)
            }
        }
    }
    // Selected ids missing from the readable list, such as calendars of a removed account, trigger
    // a note that the choice is kept.
    if (selected.value.any { id -> calendars.value.none { it.id == id } }) {
        Text(
            tr(
                "Выбор недоступных календарей сохранён. Ранее прочитанные планы остаются в дневнике.",
                "The choice of unavailable calendars is kept. Plans read earlier stay in the diary.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(feedStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
