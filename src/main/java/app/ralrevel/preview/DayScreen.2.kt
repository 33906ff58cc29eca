package app.ralrevel.preview

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes a hide/unhide edit OFF the main thread (the UI never waits on the
 * disk, and a failure never crashes the app), refreshes the day, re-reads the
 * entry so the detail stays truthful, and offers an undo for hiding.
 */
private fun previewScreenSetVisibility(
    scope: CoroutineScope,
    graph: PreviewGraph,
    snackbar: SnackbarHostState,
    english: Boolean,
    day: MutableState<LocalDate>,
    view: MutableState<DayView>,
    original: MutableState<DayEntry?>,
    selectedKey: MutableState<String?>,
    message: MutableState<String?>,
    entry: DayEntry,
    hidden: Boolean,
    offerUndo: Boolean = true,
) {
    scope.launch {
        // Cancellation is rethrown in onFailure, so leaving the screen stops this job instead of
        // reporting it as a failed save.
        runCatching { withContext(Dispatchers.IO) { saveEntryInBackground(entry, graph, hidden) } }
            .onSuccess {
                // The queue is only poked after the save succeeded; a failed write enqueues
                // nothing.
                graph.enqueue()
                // A failed day reload is swallowed so that the re-read and the undo snackbar below
                // still run.
                runCatching { previewScreenLambda11(view, graph.day(previewScreenLambda4(day))) }
                // Re-read only when the entry held in original is the one just edited; ids are
                // compared through uuid on both sides.
                val fresh = previewScreenLambda131(original)?.takeIf { uuid(it.id) == uuid(entry.id) }
                fresh?.let { previewScreenReread(graph, it)?.let { updated -> previewScreenLambda132(original, updated) } }
                if (hidden) {
                    // Close the detail of the entry that was just hidden.
                    if (previewScreenLambda25(selectedKey) == uuid(entry.id)) previewScreenLambda26(selectedKey, null)
                    // showSnackbar suspends until the snackbar is dismissed, times out or its
                    // action is tapped, so the undo check waits here.
                    val result = snackbar.showSnackbar(
                        message = if (english) "Removed from the feed · kept in «Hidden and deleted»"
                        else "Убрано из ленты · запись в «Скрытые и удалённые»",
                        actionLabel = if (offerUndo) (if (english) "Undo" else "Отменить") else null,
                        withDismissAction = true,
                        duration = SnackbarDuration.Long,
                    )
                    // Undo shows the entry again, without offering another undo.
                    if (result == SnackbarResult.ActionPerformed) {
                        // This call passes hidden = false, so it skips the snackbar branch and the
                        // undo chain ends after one level.
                        previewScreenSetVisibility(
                            scope = scope,
                            graph = graph,
                            snackbar = snackbar,
                            english = english,
                            day = day,
                            view = view,
                            original = original,
                            selectedKey = selectedKey,
                            message = message,
                            entry = entry,
                            hidden = false,
                            offerUndo = false,
                        )
                    }
                }
            }
            .onFailure { failure ->
                if (failure is CancellationException) throw failure
                // Errors go to the message state; a failure without a message falls back to its
                // class name.
                previewScreenLambda171(
                    message,
                    (if (english) "Not saved, nothing changed: "
                    else "Не сохранено, ничего не изменилось: ")
                        .plus(actionError(failure.message ?: failure.javaClass.simpleName, english)),
                )
            }
    }
}

private fun previewScreenOpenEntry(
    syntheticBefore: MutableState<String?>,
    syntheticAfter: MutableState<String?>,
    selectedKey: MutableState<String?>,
    entry: DayEntry,
) {
    // Measurement entries set the measurement target and kind; all others open their detail.
    when (val route = entryRoute(entry)) {
        is EntryRoute.Measurement -> {
            previewScreenLambda90(syntheticBefore, route.target)
            previewScreenLambda87(syntheticAfter, route.kind)
        }
        is EntryRoute.Detail -> previewScreenLambda26(selectedKey, route.key)
    }
}

private fun previewScreenLambda223_0_7_5_0(
    navigation: ReviewNavigation,
    day: MutableState<LocalDate>,
    showQualityCheck: MutableState<Boolean>,
): Unit {
    // The day is opened before the quality check is shown.
    navigation.open(previewScreenLambda4(day))
    previewScreenLambda36(showQualityCheck, true)
    return Unit
}

@Composable
private fun previewScreenLambda224(
    graph: PreviewGraph,
    text: MutableState<String>,
    opened: MutableState<Boolean>,
    scope: CoroutineScope,
    pending: MutableState<String?>,
    busy: MutableState<Boolean>,
    extra: MutableState<Boolean>,
) {
    val isBusy = previewScreenLambda71(busy)
    val sheetBusy = previewScreenLambda71(busy)
    val currentText = previewScreenLambda77(text)
    val onText = remember(text) { { value: String -> previewScreenLambda78(text, value) } }
    val onOpen = remember(opened) { { previewScreenLambda163(opened, true) } }
    // isBusy is a key, so the confirm lambda is rebuilt whenever busy changes and never holds a
    // stale value.
    val onConfirm = remember(isBusy, scope, graph, pending, busy) {
        { previewScreenLambda224_2_0(isBusy, scope, graph, pending, busy) }
    }
    PersonalSheet(graph, sheetBusy, currentText, onText, onOpen, onConfirm) {
        previewScreenLambda224_3(graph, opened, extra)
    }
}
