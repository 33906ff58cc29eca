/*
 * Watches the local store for newly finished day reviews and tells the user about them. When the
 * app window has focus the notice is a snackbar; when the window is resumed but unfocused it is a
 * bottom overlay that cannot take focus. Every store change runs reviewFeedUpdate on the IO
 * dispatcher. In one snapshot it reads the highest message rowid, the day of the newest review
 * reply added past the saved cursor, and whether the latest review request for the given day is
 * still working. The cursor and the pending day survive recreation. The pending day is cleared
 * once it is shown or opened, or when that day is already on screen.
 */
package app.ralrevel.preview

import android.database.sqlite.SQLiteException
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal fun reviewFeedUpdate(s: NativeStore, day: String, after: Long): ReviewFeedUpdate = s.readSnapshot {
    // coalesce gives 0 for an empty table, so after one successful read the cursor never stays at
    // -1.
    val scalar = s.scalar("SELECT coalesce(max(rowid),0) FROM conversation_message")
    // Only rows above after and up to the current max count. A message id already present at or
    // below after is an edit, not a new review. With after = -1, as on first load, no lookup runs
    // and the cursor jumps straight to the max, say 57, so older reviews are never announced. A
    // later call with after = 57 and max 60 checks rows 58 to 60.
    val readyDay = if (after in 0..<scalar) s.query(
        """
        SELECT m.day FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev
        JOIN assistant_request r ON r.message=m.reply_to AND r.purpose='DAY_REVIEW'
        WHERE m.rowid>? AND m.rowid<=? AND m.author='ASSISTANT' AND m.purpose='DAY_REVIEW' AND NOT e.deleted AND NOT e.hidden
        AND NOT EXISTS (SELECT 1 FROM conversation_message old WHERE old.id=m.id AND old.rowid<=?)
        ORDER BY m.rowid DESC LIMIT 1
    """.trimIndent(), after, scalar, after
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null } else null
    // Yields false when the day has no review request; otherwise it uses the working flag of
    // reviewPhase, fed the status, error, whether a visible assistant reply exists and which
    // timestamps are set.
    val work = s.query(
        """
        SELECT r.status,r.error,EXISTS(SELECT 1 FROM conversation_message m JOIN entity e ON e.id=m.id AND e.rev=m.rev
            WHERE m.reply_to=r.message AND m.author='ASSISTANT' AND m.purpose='DAY_REVIEW' AND NOT e.deleted AND NOT e.hidden),
            r.upload_ms,r.received_ms,r.collecting_ms,r.provider_sent_ms
        FROM assistant_request r WHERE r.day=? AND r.purpose='DAY_REVIEW' ORDER BY r.created_ms DESC,r.rowid DESC LIMIT 1
    """.trimIndent(), day
    ).use { c ->
        c.moveToFirst() && reviewPhase(
            c.getString(0),
            c.getString(1),
            c.getInt(2) != 0,
            !c.isNull(3),
            !c.isNull(4),
            !c.isNull(5),
            !c.isNull(6)
        ).working
    }
    // The returned cursor is the max read in the same snapshot, so the next call starts exactly
    // where this range ended.
    ReviewFeedUpdate(work, scalar, readyDay)
}

@Composable
internal fun rememberReviewFeed(
    g: PreviewGraph,
    day: LocalDate,
    visibleReview: String?,
    snackbar: SnackbarHostState,
    onOpen: (LocalDate) -> Unit
): Boolean {
    // Saveable and keyed by database name, so the cursor and pending notice outlive recreation but
    // restart for another database, while working resets whenever the day changes.
    val cursor = rememberSaveable(g.databaseName) { mutableLongStateOf(-1L) }
    val pending = rememberSaveable(g.databaseName) { mutableStateOf<String?>(null) }
    val working = remember(g, day) { mutableStateOf(false) }
    // Read through updated state so the long-lived collector sees the latest values without being
    // restarted.
    val visible by rememberUpdatedState(visibleReview)
    val open by rememberUpdatedState(onOpen)
    LaunchedEffect(g, day) {
        // Each emission triggers a full reread; the emitted value itself is ignored.
        g.store.changes.collect {
            val u = try {
                withContext(Dispatchers.IO) { reviewFeedUpdate(g.store, day.toString(), cursor.longValue) }
            } catch (c: CancellationException) {
                // Rethrown so leaving the composition or switching day still stops the collector.
                throw c
            } catch (_: SQLiteException) {
                // Keep the previous state and try again on the next change.
                return@collect
            }
            cursor.longValue = u.cursor
            working.value = u.working
            // A review already on screen is not announced. A newer ready day replaces an older
            // pending one, and a null result leaves pending untouched.
            u.readyDay?.takeIf { it != visible }?.let { pending.value = it }
        }
    }
    val focused = LocalWindowInfo.current.isWindowFocused
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed by lifecycle.currentStateFlow.collectAsState()
    val ready = tr("Анализ дня готов", "Day analysis ready")
    val action = tr("Открыть", "Open")
    val displayedReady = pending.value
    val activeReady = resumed.isAtLeast(Lifecycle.State.RESUMED)
    // While resumed but unfocused, the snackbar effect below waits, so this overlay carries the
    // notice instead. It is skipped for a day that is visible or last in openReviewDays.
    if (activeReady && !focused && displayedReady != null && displayedReady != visible && displayedReady != g.openReviewDays.lastOrNull()) ReviewOverlayNotice(
        displayedReady, ready, action, {
            pending.value = null
        }) {
        pending.value = null
        open(LocalDate.parse(displayedReady))
    }
    // Restarts whenever focus, resume state or the visible day change. If focus is lost while the
    // snackbar shows, the cancellation skips the clearing below, so the pending day survives for
    // the overlay.
    LaunchedEffect(pending.value, focused, activeReady, visible) {
        val target = pending.value ?: return@LaunchedEffect
        if (visible == target || g.openReviewDays.lastOrNull() == target) {
            pending.value = null
            return@LaunchedEffect
        }
        if (!activeReady || !focused) return@LaunchedEffect
        // Suspends until the snackbar times out, is dismissed or has its action tapped.
        val result = snackbar.showSnackbar(
            message = ready,
            actionLabel = action,
            duration = SnackbarDuration.Short
        )
        pending.value = null
        if (result == SnackbarResult.ActionPerformed) open(LocalDate.parse(target))
    }
    return working.value
}

@Composable
private fun ReviewOverlayNotice(
    target: String,
    title: String,
    action: String,
    dismiss: () -> Unit,
    open: () -> Unit
) {
    // Shown while another window holds focus; closes itself after a timeout.
    val accessibility = LocalAccessibilityManager.current
    // Keyed by target so a new ready day restarts the timeout.
    LaunchedEffect(target) {
        // The recommended timeout accounts for assistive-technology reading time.
        delay(
            accessibility?.calculateRecommendedTimeoutMillis(
                4_000,
                containsIcons = false,
                containsText = true,
                containsControls = true
            ) ?: 4_000
        )
        dismiss()
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Inside Dialog, the content view's parent supplies the dialog window.
        val window = (LocalView.current.parent as DialogWindowProvider).window
        DisposableEffect(window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Not focusable, so the other window keeps focus. Not touch modal, so touches outside
            // the snackbar reach the windows behind.
            window.addFlags(
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            )
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Nothing to undo, since the flags were set on this dialog's own window.
            onDispose { }
        }
        Snackbar(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            action = { TextButton(onClick = open) { Text(action) } }) { Text(title) }
    }
}
