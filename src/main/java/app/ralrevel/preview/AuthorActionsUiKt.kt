/*
 * Renders conflict-resolution controls for one day entry: buttons that settle an author conflict
 * in favour of the local edit or the server version, and, for meals, a dialog that compares
 * portions. Each action runs its repository call on Dispatchers.IO inside a composition-scoped
 * coroutine. On success it calls g.enqueue() and then onChanged(); on failure it shows the
 * exception message on a shared error line. A busy flag owned by AuthorActions disables the
 * resolve buttons and the compare button while a resolve runs, and PortionConflictAction reports
 * its errors back through a callback.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AuthorActions(g: PreviewGraph, entry: DayEntry, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The error message survives recreation through saved state and is keyed on the entry's uuid,
    // so a different entry starts with no message. busy uses plain remember and resets to false
    // after recreation.
    var error by rememberSaveable(entry.id.uuid()) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only meals get the compare action, and its failures write into this same error state.
        if (entry.kind == "meal") PortionConflictAction(g, entry, busy, onChanged) { error = it }
        // Both "conflict" and "retired" count as resolvable, and any other status shows no resolve
        // buttons.
        if (entry.status in setOf("conflict", "retired")) FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val shape = RoundedCornerShape(22.dp)
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The entry is loaded fresh before resolve is called. The flag true goes
                        // with the "Keep local edit" label, and the second button passes false for
                        // the server version.
                        val result = runCatching { withContext(Dispatchers.IO) { g.authors.resolve(g.authors.load(entry.id), true) } }
                        if (result.isSuccess) {
                            // enqueue and onChanged run only when resolve returned normally.
                            g.enqueue()
                            onChanged()
                        }
                        result.exceptionOrNull()?.let {
                            // Coroutine cancellation, for example when this UI leaves composition,
                            // is rethrown instead of being shown, so busy is not reset on that
                            // path.
                            if (it is CancellationException) throw it
                            error = it.message
                        }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.heightIn(min = 44.dp).testTag("author-keep-mine"),
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) { Text("Keep local edit", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            OutlinedButton(
                onClick = {
                    busy = true
                    scope.launch {
                        val result = runCatching { withContext(Dispatchers.IO) { g.authors.resolve(g.authors.load(entry.id), false) } }
                        if (result.isSuccess) {
                            g.enqueue()
                            onChanged()
                        }
                        result.exceptionOrNull()?.let {
                            if (it is CancellationException) throw it
                            error = it.message
                        }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.heightIn(min = 44.dp).testTag("author-keep-server"),
                shape = RoundedCornerShape(22.dp)
            ) { Text("Keep server version", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun PortionConflictAction(
    g: PreviewGraph,
    entry: DayEntry,
    busy: Boolean,
    onChanged: () -> Unit,
    onError: (String?) -> Unit
) {
    val scope = rememberCoroutineScope()
    var compare by remember { mutableStateOf<Pair<AuthorEditor, MealPortion>?>(null) }
    // This uses the same two statuses as the resolve buttons, so the compare action appears
    // alongside them.
    val conflicted = entry.status == "conflict" || entry.status == "retired"
    // Keying on status and generation refetches the server portion when either one changes. For
    // entries that are not conflicted the value stays null, which hides the compare button.
    val portion by produceState<MealPortion?>(null, entry.status, entry.generation) {
        value = if (conflicted) withContext(Dispatchers.IO) { g.authors.portion(entry.id) } else null
    }
    if (conflicted && portion != null) {
        TextButton(
            onClick = {
                scope.launch {
                    // On success the canonical editor is paired with the current portion; the
                    // button is only shown while portion is non-null.
                    runCatching { withContext(Dispatchers.IO) { g.authors.canonicalEditor(entry.id) } }
                        .onSuccess { compare = it to portion!! }
                        .onFailure { onError(it.message) }
                }
            },
            enabled = !busy,
            modifier = Modifier.testTag("portion-compare")
        ) { Text("Compare portion conflict") }
    }
    // Apply and dismiss both clear compare first, so the dialog closes before any work starts.
    compare?.let { (editor, server) ->
        PortionConflictDialog(
            fresh = editor,
            portion = server,
            onApply = {
                compare = null
                scope.launch {
                    // The reapply sends the id together with entry.generation as this composition
                    // saw it, and this path leaves busy untouched.
                    val result = runCatching { withContext(Dispatchers.IO) { g.authors.reapplyPortion(entry.id, entry.generation) } }
                    if (result.isSuccess) {
                        g.enqueue()
                        onChanged()
                    }
                    result.exceptionOrNull()?.let { onError(it.message) }
                }
            },
            onDismiss = { compare = null }
        )
    }
}
