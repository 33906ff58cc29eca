/*
 * Shows an overflow menu for one entry with pin, archive, trash and copy actions, labelled in
 * English or Russian according to the english flag. Each state action flips the entry's current
 * flag through an AuthorEditor change, which saveEntry stores on the IO dispatcher. On success the
 * graph's enqueue runs and then the caller's onChanged. Other failures become a localized message
 * kept in local state and shown in an alert dialog until dismissed.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun EntryMenu(graph: PreviewGraph, entry: DayEntry, english: Boolean, onVisibility: (DayEntry, Boolean) -> Unit, onChanged: () -> Unit) {
    // Every item's click resets this first, so the menu closes at once even while a save is still
    // running.
    var menuOpen by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // When non-null this holds the localized failure text, and the dialog below is shown for as
    // long as it is set.
    var error by remember { mutableStateOf<String?>(null) }

    // Applies the edit off the main thread, then queues the change and notifies the caller; failures become a dialog message.
    fun mutate(change: (AuthorEditor) -> AuthorValue) {
        scope.launch {
            // runCatching also catches cancellation, so onFailure rethrows it rather than showing
            // it as an error.
            runCatching { withContext(Dispatchers.IO) { saveEntry(graph, entry, change) } }
                .onSuccess { graph.enqueue(); onChanged() }
                .onFailure { if (it is CancellationException) throw it; error = actionError(it.message, english) }
        }
    }

    Box {
        IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(44.dp).testTag("detail-menu").semantics { contentDescription = if (english) "Entry actions" else "Действия с записью" }) { Text(text = "⋯", color = RalrevelDark.MutedInk) }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Labels and new values come from the entry as passed in: a pinned entry shows "Unpin
            // note" and saves setPinned(false).
            DropdownMenuItem(
                text = { Text(if (entry.isPinned) { if (english) "Unpin note" else "Открепить заметку" } else { if (english) "Pin note" else "Закрепить заметку" }) },
                modifier = Modifier.testTag("detail-pin"),
                onClick = { menuOpen = false; mutate { it.setPinned(!entry.isPinned) } },
            )
            DropdownMenuItem(
                text = { Text(if (entry.isArchived) { if (english) "Restore to active" else "Вернуть в активные" } else { if (english) "Archive note" else "Архивировать" }) },
                modifier = Modifier.testTag("detail-archive"),
                onClick = { menuOpen = false; mutate { it.setArchived(!entry.isArchived) } },
            )
            // Restoring clears deletedAt and trashing stamps nowIso(). onVisibility runs straight
            // away without waiting for the save, and gets true when the entry was in Trash,
            // meaning it is being restored.
            DropdownMenuItem(
                text = { Text(if (entry.deletedAt != null) { if (english) "Restore from Trash" else "Восстановить из корзины" } else { if (english) "Move to Trash" else "В корзину" }) },
                modifier = Modifier.testTag("detail-trash"),
                onClick = { menuOpen = false; mutate { it.setDeletedAt(if (entry.deletedAt != null) null else nowIso()) }; onVisibility(entry, entry.deletedAt != null) },
            )
            // Copying changes no stored state, so it skips mutate and its error handling.
            DropdownMenuItem(text = { Text(if (english) "Copy" else "Скопировать") }, modifier = Modifier.testTag("detail-copy"), onClick = { menuOpen = false; graph.setClipboard(entry.bodyMarkdown) })
        }
    }
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            text = { Text(it) },
        )
    }
}
