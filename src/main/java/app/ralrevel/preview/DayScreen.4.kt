package app.ralrevel.preview

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun launchSave(
    scope: CoroutineScope,
    graph: PreviewGraph,
    entry: DayEntry,
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    note: MutableState<String>,
    syncAfter: Boolean,
) {
    scope.launch {
        saveEntry(
            graph = graph,
            entry = entry,
            syncAfter = syncAfter,
            busy = busy,
            draft = draft,
            note = note,
        )
    }
}

private fun launchHideSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
) {
    scope.launch {
        // hide() suspends while the sheet animates, so it needs a coroutine.
        sheetState.hide()
    }
}

private fun launchOpenEntry(
    scope: CoroutineScope,
    pending: MutableState<String?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    current: MutableState<DayEntry?>,
    graph: PreviewGraph,
    busy: MutableState<Boolean>,
    detail: MutableState<String?>,
    loaded: MutableState<Boolean>,
    id: ByteArray,
) {
    // Cleared synchronously, so these reset even if the coroutine is cancelled before openEntry
    // runs.
    pending.value = null
    status.value = null
    error.value = null
    val shown = current.value
    // The shown entry is reused only when it is the requested one.
    val reused = if (shown != null && uuid(shown.id) == uuid(id)) shown else null
    scope.launch {
        openEntry(
            graph = graph,
            entry = reused,
            id = id,
            busy = busy,
            detail = detail,
            current = current,
            loaded = loaded,
        )
    }
}

private fun launchRefresh(
    scope: CoroutineScope,
    draft: MutableState<String?>,
    note: MutableState<String?>,
    error: MutableState<String?>,
    graph: PreviewGraph,
    busy: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    // Cleared synchronously, before refreshDay starts in the coroutine.
    draft.value = null
    note.value = null
    error.value = null
    scope.launch {
        refreshDay(
            graph = graph,
            busy = busy,
            loaded = loaded,
        )
    }
}

@Composable
private fun rememberMinute(): Instant {
    // Starts with the current time so the first frame is correct before the effect runs.
    var now by remember { mutableStateOf(Instant.now()) }
    // Updates once a minute, aligned to the next minute boundary.
    LaunchedEffect(Unit) {
        while (true) {
            now = Instant.now()
            // Waits until the next whole minute. For example, 12,345 ms into a minute gives 60,000
            // − 12,345 = 47,655 ms. The delay is always 1 to 60,000 ms, and exactly on a boundary
            // it waits a full minute.
            val millisToNextMinute = 60_000L - (now.toEpochMilli() % 60_000L)
            delay(millisToNextMinute)
        }
    }
    return now
}

@Composable
private fun DayStatusLine(
    view: DayView,
    showPulse: Boolean,
) {
    // Keyed like the effect, so a new day or loading flag starts hidden again.
    var showLoading by remember(view.day, view.measurementsLoading) { mutableStateOf(false) }
    LaunchedEffect(view.day, view.measurementsLoading) {
        if (!view.measurementsLoading) {
            showLoading = false
            return@LaunchedEffect
        }
        // The loading text appears only after 250 ms of loading, so short loads never flash it. A
        // change of day or loading flag restarts this effect and cancels the pending delay.
        delay(250)
        showLoading = true
    }
    val text =
        when {
            showPulse && view.measurementsError -> {
                tr(
                    "Не удалось прочитать пульс; записи дня доступны.",
                    "Pulse could not be read; the day's entries are available.",
                )
            }
            showPulse && view.measurementsLoading && showLoading -> {
                tr("Пульс загружается…", "Loading pulse…")
            }
            else -> null
        } ?: return
    Text(
        text = text,
        modifier =
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
                .testTag("day-status-line"),
        style = MaterialTheme.typography.labelSmall,
        color =
            if (view.measurementsError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
    )
}

@Composable
private fun SyncSheet(
    graph: PreviewGraph,
    date: LocalDate,
    diary: String,
    view: DayView,
    onSync: () -> Unit,
    onDismiss: () -> Unit,
) {
    val english = english()
    val linked =
        produceState<Boolean?>(null) {
            value = withContext(Dispatchers.IO) { linkedDevices(graph) }
        }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        syncSheetContent(date, diary, english, view, onSync, graph, linked)
    }
}
