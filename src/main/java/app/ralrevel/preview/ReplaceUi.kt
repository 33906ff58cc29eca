package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Card that opens the diary replacement; the hold summary is reloaded whenever the
// replace, link or hold changes counter moves.
@Composable
fun ReplaceEntry(g: PreviewGraph, onOpen: () -> Unit) {
    val en = english()
    // The counter values are read here so that changes reach produceState as keys.
    val c = g.replace.changes.collectAsState().value
    val l = g.link.changes.collectAsState().value
    val h = g.hold.changes.collectAsState().value
    // The three counters are keys only, so a move in any of them restarts the load. Until it
    // finishes, holdSummary stays null and the card shows the default wording. The load runs on
    // Dispatchers.IO to keep it off the main thread.
    val holdSummary by produceState<String?>(null, c, l, h) {
        value = withContext(Dispatchers.IO) { app.ralrevel.link.replaceHoldSummary(g) }
    }
    Card(Modifier.fillMaxWidth().testTag("replace-entry")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                localized(
                    en,
                    "Заменить дневник копией",
                    "Replace the diary with a copy",
                ),
                fontSize = 17.sp,
            )
            // A null summary, whether still loading or returned as null, falls back to the general
            // description.
            Text(
                holdSummary?.let { ReplaceTexts.hold(it, en) }
                    ?: localized(
                        en,
                        "Активный состав дневника станет равен проверенной копии; " +
                            "прежние версии остаются в истории.",
                        "The diary's active entries become equal to a verified copy; " +
                            "earlier versions stay in the history.",
                    ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("replace-entry-state"),
            )
            OutlinedButton(onOpen, Modifier.testTag("replace-open")) {
                Text(if (en) "Open" else "Открыть")
            }
        }
    }
}

/**
 * The Russian text comes before the English, so swapped arguments show the wrong language.
 */
private fun localized(english: Boolean, ru: String, en: String): String =
    if (english) en else ru
