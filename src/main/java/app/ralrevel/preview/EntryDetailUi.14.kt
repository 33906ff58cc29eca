package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun EntryQuickActions(entry: DayEntry, onDismiss: () -> Unit, onOpen: () -> Unit, onVisibility: (DayEntry, Boolean) -> Unit) {
    val english = app.ralrevel.preview.english()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("") } },
        title = { Text(entry.displayTitle(english), maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(
                    { onDismiss(); onOpen() },
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("quick-open"),
                ) { Text("") }
                // Passes the negated current flag, so each tap flips the entry between hidden and
                // shown.
                TextButton(
                    { onDismiss(); onVisibility(entry, !entry.userHidden) },
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("quick-visibility"),
                ) {
                    // The label names what the tap will do, not the entry's current state.
                    Text(if (entry.userHidden) tr("Вернуть в ленту", "Return to the feed") else tr("Удалить из ленты", "Remove from the feed"))
                }
            }
        },
    )
}

/** A readable label for the app that wrote an entry; null means the user's own entry. */
fun sourceLabel(pkg: String?, english: Boolean): String = when (pkg) {
    "com.huami.watch.hmwatchmanager" -> "Zepp"
    "com.google.android.apps.fitness" -> "Google Fit"
    null -> if (english) "Your entry" else "Ваша запись"
    else -> pkg
}

/** "N records", with the Russian plural form chosen by N. */
fun recordsLabel(n: Int, english: Boolean): String =
    if (english) {
        "$n records"
    } else {
        // Russian plural: 1, 21 and 101 take "запись", but 11 does not. 2–4 and 22–24 take
        // "записи", but 12–14 do not. Everything else, including 0, takes "записей". A negative n
        // gives a negative remainder, so it always ends in "записей".
        val s = when {
            n % 10 == 1 && n % 100 != 11 -> "запись"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "записи"
            else -> "записей"
        }
        "$n $s"
    }
