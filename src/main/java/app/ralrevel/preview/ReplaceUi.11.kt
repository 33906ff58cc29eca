package app.ralrevel.preview

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Expandable list of "key: value" rows; rows without a value are skipped.
@Composable
private fun Details(en: Boolean, rows: List<Pair<String, String?>>) {
    // The list starts collapsed and returns to collapsed whenever this leaves composition.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = !open }, modifier = Modifier.testTag("replace-details")) {
        Text(
            if (open) {
                if (en) "Hide details" else "Скрыть подробности"
            } else {
                if (en) "Details" else "Подробности"
            }
        )
    }
    if (open) {
        // Only null values are dropped. An empty string still shows as "key: ".
        rows.filter { it.second != null }.forEach { (key, value) ->
            Text("$key: $value", style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Progress wording for a stage name reported by the replace task.
private fun stage(st: String, en: Boolean): String {
    // Any name starting with "stage" matches, such as "staged" or "stage2", not only an exact
    // value.
    if (st.startsWith("stage")) {
        return if (en) "Checking the copy file…" else "Проверка файла копии…"
    }
    if (st == "settle") {
        return if (en) "Settling sent changes with the server…" else "Сверка отправленных изменений с сервером…"
    }
    if (st == "upload") {
        return if (en) "Uploading the copy…" else "Загрузка копии на сервер…"
    }
    if (st == "validate") {
        return if (en) "The server checks the copy…" else "Сервер проверяет копию…"
    }
    if (st == "prepare") {
        return if (en) "The server prepares photos and files…" else "Сервер готовит фото и файлы…"
    }
    if (st == "ready") {
        return if (en) "Checking the phone's data and space…" else "Проверка данных и места на телефоне…"
    }
    if (st == "hydrate") {
        return if (en) "Building the new diary copy…" else "Сборка новой копии дневника…"
    }
    return if (en) "Working…" else "Выполняется…"
}

// Final wording for an outcome string; prefixed outcomes carry an error code after the colon.
private fun outcomeText(o: String, en: Boolean): String = when {
    o == "staged" -> if (en) "The file is checked." else "Файл проверен."
    o == "ready" -> if (en) "Ready to confirm." else "Готово к подтверждению."
    // Any prefixed outcome ending in ":restart_required", such as "failed:restart_required", gets
    // the restart wording, because this line is tested before the "failed:" and "refused:"
    // prefixes.
    o == "restart_required" || o.endsWith(":restart_required") ->
        if (en) "Restart the app to open the new diary."
        else "Перезапустите приложение, чтобы открыть новый дневник."
    o == "active" -> if (en) "The new diary is active." else "Новый дневник активен."
    o == "pointer_restored" ->
        if (en) "The choice of the diary copy is restored; the diary is writable again."
        else "Выбор копии дневника восстановлен; дневник снова доступен для записи."
    // Checked before the bare "cancelled" prefix, which also matches "cancelled:…". Swapping the
    // two would hide the error code behind the generic cancel text.
    o.startsWith("cancelled:") ->
        ReplaceTexts.error(o.removePrefix("cancelled:"), null, null, en)
    o.startsWith("cancelled") ->
        if (en) "Cancelled; the diary is unchanged."
        else "Отменено; дневник не изменён."
    o.startsWith("cancel:pending") ->
        if (en) "The cancel is not confirmed by the server yet."
        else "Отмена ещё не подтверждена сервером."
    o.startsWith("failed:") ->
        ReplaceTexts.error(o.removePrefix("failed:"), null, null, en)
    o.startsWith("refused_local:") ->
        ReplaceTexts.error(o.removePrefix("refused_local:"), null, null, en)
    o.startsWith("refused:") ->
        restoreError(o.removePrefix("refused:"), en)
    // With no colon, the whole word "rejected" becomes the code. "rejected:x" passes just "x".
    o.startsWith("rejected") ->
        ReplaceTexts.error(o.substringAfter(':', "rejected"), null, null, en)
    else -> ReplaceTexts.error(o, null, null, en)
}
