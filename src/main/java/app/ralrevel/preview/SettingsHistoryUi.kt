/*
 * Shows a dialog that lists stored revisions of the settings entry, newest first and twenty at a
 * time, and lets the user open the text of one revision read-only. All state lives in remembered
 * Compose values: the revision list, a paging cursor, the opened text, a character offset into
 * that text and an error flag. Database reads run on the IO dispatcher inside coroutines from the
 * composition's scope. Their results are written back into that state, which redraws the dialog.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The dialog's fixed labels, one shared lambda each.
private val closeLabel: @Composable RowScope.() -> Unit = { Text(text = ru("Закрыть")) }
private val dialogTitle: @Composable () -> Unit = { Text(text = ru("История настроек")) }
private val loadMoreLabel: @Composable RowScope.() -> Unit = { Text(text = ru("Предыдущие версии")) }
private val previousPageLabel: @Composable RowScope.() -> Unit = { Text(text = ru("Назад")) }
private val nextPageLabel: @Composable RowScope.() -> Unit = { Text(text = ru("Далее")) }
private val backLabel: @Composable RowScope.() -> Unit = { Text(text = ru("К списку версий")) }

@Composable fun SettingsHistory(g: PreviewGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope(); val revisions = remember { mutableStateOf(emptyList<Long>()) }
    // after is the paging cursor: null means start from the newest revision, otherwise it holds
    // the lowest rev already loaded. A null body means the revision list is shown instead of a
    // text.
    val after = remember { mutableStateOf<Long?>(null) }; val body = remember { mutableStateOf<String?>(null) }; val offset = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf(false) }
    // Loads the next 20 revisions older than the last one shown.
    fun page() {
        scope.launch { runCatching {
            // The cursor is bound twice so one statement covers both cases: when it is null the
            // filter drops out, otherwise only older revs pass. For revs 100 down to 51, the first
            // call yields 100..81 and sets after to 81, and the next yields 80..61, replacing the
            // list rather than appending to it.
            withContext(Dispatchers.IO) { g.store.readSnapshot { g.store.query("SELECT rev FROM journal_settings WHERE id=? AND (? IS NULL OR rev<?) ORDER BY rev DESC LIMIT 20", uuid(SettingsStore.ID), after.value, after.value).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } } } }
        }.onSuccess { revisions.value = it; after.value = it.lastOrNull() }.onFailure { error.value = true } } }
    // Loads the first page once, when the dialog enters composition.
    LaunchedEffect(Unit) { page() }
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = onClose) { closeLabel() } }, title = { dialogTitle() }, text = {
        Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (error.value) Text(ru("Версия не прочитана · данные сохранены"))
            if (body.value == null) { revisions.value.forEach { r -> TextButton(onClick = { scope.launch {
                // Opening a revision resets the offset so its text starts at the first page.
                runCatching { withContext(Dispatchers.IO) { canonical(g.settings.native.read(uuid(SettingsStore.ID), r)) } }
                    .onSuccess { body.value = it; offset.value = 0 }.onFailure { error.value = true } } }) { Text("Настройки · версия $r") } }
                // The button appears only when a full page of 20 came back, so a shorter page is
                // treated as the end.
                if (revisions.value.size == 20) TextButton(onClick = { page() }) { loadMoreLabel() } } else { Text(ru("Точный исходник выбранной версии · только чтение")); val s = body.value!!; Text(s.substring(offset.value, minOf(offset.value + 4096, s.length)))
                // The source is shown in pages of 4096 characters.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { offset.value = maxOf(0, offset.value - 4096) }, enabled = offset.value > 0) { previousPageLabel() }
                    // For a 10000-character text the pages start at 0, 4096 and 8192. At 8192 Next
                    // is disabled because 12288 is not below 10000, and the substring is clipped
                    // to 10000.
                    TextButton(onClick = { offset.value += 4096 }, enabled = offset.value + 4096 < s.length) { nextPageLabel() }
                }; TextButton(onClick = { body.value = null }) { backLabel() } } } })
}
