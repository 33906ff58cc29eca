package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Draws the operation section, choosing the status text and the buttons that fit the current job state.
@Composable
private fun OperationSection(runtime: ReplaceRuntime, graph: PreviewGraph, job: ReplaceJob, view: ReplaceView, en: Boolean, saveCopy: () -> Unit) {
  // Picks the English or the Russian label.
  fun t(en: Boolean, ru: String, english: String): String = if (en) english else ru

  val refusal = job.refusal
  // The refusal's own string code wins; job.error is used only when there is no refusal or its
  // code is not a string.
  val code = refusal?.get("code") as? String ?: job.error
  // A moment that fails to parse becomes null instead of throwing, so a malformed refusal still
  // renders.
  val moment = refusal?.get("moment")?.let { runCatching { ReplaceMoment.of(it) }.getOrNull() }
  // The "hydrating:space" codes take job.shortfall as it is, zero included. Other codes take the
  // first value that exists: a numeric calendarPending, then a positive job.shortfall, then the
  // space shortfall. A non-numeric string parses to null, so the next source is tried.
  val shortfall = when {
    code?.startsWith("hydrating:space") == true -> job.shortfall
    else -> (jObj(job.local)?.get("calendarPending") as? String)?.toLongOrNull()
      ?: job.shortfall.takeIf { it > 0 }
      ?: (jObj(job.space)?.get("shortfall") as? String)?.toLongOrNull()
  }
  Text(ReplaceTexts.hold(view.hold ?: "replacement_prepare", en), style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("replace-hold-text"))
  // Errors are hidden once the job is committed, because a leftover code would contradict the
  // replaced state.
  if (code != null && job.state != "committed") Text(ReplaceTexts.error(code, moment, shortfall, en), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("replace-error"))
  val effective = job.effective
  // Branch order matters. Terminal and reconcile come first, so a job whose commit was sent never
  // reaches the Continue or Cancel branches below.
  when {
    effective in ReplaceJob.TERMINAL -> {
      Text(t(en, "Исход получен; завершите на телефоне.", "The outcome is received; finish on the phone."), modifier = Modifier.testTag("replace-finish-needed"))
      Button(onClick = { runtime.finish() }, enabled = !view.busy, modifier = Modifier.testTag("replace-finish")) { Text(t(en, "Завершить", "Finish")) }
    }
    // Once the commit was sent, a pre-commit state can no longer be trusted and must be confirmed.
    effective == "reconcile" || job.commitSent && effective in ReplaceEngine.BEFORE_COMMIT -> {
      Text(t(en, "Результат замены уточняется: ответ сервера не получен. «Ничего не изменилось» не утверждается.", "The replacement's result is being confirmed: the server's answer was not received. «Nothing changed» is not claimed."), modifier = Modifier.testTag("replace-reconcile"))
      Button(onClick = { runtime.check() }, enabled = !view.busy, modifier = Modifier.testTag("replace-check")) { Text(t(en, "Проверить результат", "Check the result")) }
    }
    // A refusal that arrived before the start was sent leaves only cancelling.
    refusal != null && !job.startSent || effective in setOf("recovered_prepare") ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { runtime.cancel() }, enabled = !view.busy, modifier = Modifier.testTag("replace-cancel-prepare")) { Text(t(en, "Отменить подготовку", "Cancel the preparation")) }
      }
    effective == "holding" ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { runtime.settle() }, enabled = !view.busy, modifier = Modifier.testTag("replace-settle")) { Text(t(en, "Повторить", "Retry")) }
        TextButton(onClick = { runtime.cancel() }, enabled = !view.busy) { Text(t(en, "Отменить подготовку", "Cancel the preparation")) }
      }
    effective == "backup" -> BackupStep(runtime, graph, job, view, en, saveCopy)
    // This must stay above the plain "readying" branch. Readying with no shortfall and no space
    // data continues normally, and anything else offers a space retry.
    effective in setOf("start", "upload", "validate", "prepare", "recovered") || effective == "readying" && job.shortfall == 0L && job.space == null -> {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A recovered job is checked rather than run again.
        Button(onClick = { if (effective == "recovered") runtime.check() else runtime.run() }, enabled = !view.busy, modifier = Modifier.testTag("replace-continue")) { Text(if (effective == "recovered") t(en, "Проверить состояние", "Check the state") else t(en, "Продолжить", "Continue")) }
        // Cancel stays enabled during a busy "run", so a running step can be interrupted.
        TextButton(onClick = { runtime.cancel() }, enabled = !view.busy || view.kind == "run", modifier = Modifier.testTag("replace-cancel")) { Text(t(en, "Отменить", "Cancel")) }
      }
    }
    effective == "readying" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      Button(onClick = { runtime.retrySpace() }, enabled = !view.busy, modifier = Modifier.testTag("replace-space-retry")) { Text(t(en, "Проверить место снова", "Check the space again")) }
      TextButton(onClick = { runtime.cancel() }, enabled = !view.busy) { Text(t(en, "Отменить", "Cancel")) }
    }
    effective == "ready" -> ConfirmCard(runtime, job, view, en)
    effective in setOf("committed", "hydrating", "verified") -> {
      Text(t(en, "Дневник заменён на сервере. Телефон собирает новую копию дневника; прежняя остаётся только для чтения.", "The diary is replaced on the server. The phone builds the new diary copy; the earlier one stays read-only."), modifier = Modifier.testTag("replace-hydrating"))
      Button(onClick = { runtime.run() }, enabled = !view.busy, modifier = Modifier.testTag("replace-continue")) { Text(t(en, "Продолжить сборку", "Continue building")) }
    }
    effective == "activating" -> {
      Text(t(en, "Новый дневник готов. Перезапустите приложение, чтобы открыть его. Прежний дневник на телефоне сохранён и неактивен.", "The new diary is ready. Restart the app to open it. The earlier diary on the phone is kept and inactive."), modifier = Modifier.testTag("replace-restart"))
      view.activation?.let { activation ->
        Text(ReplaceTexts.error(activation, null, null, en), color = MaterialTheme.colorScheme.error)
        Button(onClick = { runtime.activate() }, enabled = !view.busy, modifier = Modifier.testTag("replace-activate-retry")) { Text(t(en, "Повторить проверку", "Check again")) }
      }
    }
    else -> Text(effective)
  }
  // This repeats the refusal code even after commit, though the error line above is hidden by
  // then.
  Details(en, listOf(
      t(en, "Код отказа", "Refusal code") to (refusal?.get("code") as? String ?: job.error),
      t(en, "Причина", "Reason") to refusal?.get("reason") as? String,
      t(en, "Операция", "Operation") to job.id,
      "SHA-256" to job.sha,
      t(en, "Момент C", "Moment C") to job.c.toString(),
      t(en, "Точка дневника", "Diary point") to job.base?.head,
      t(en, "Поколение", "Generation") to job.generation.toString(),
      "E0" to job.writer,
      "E1" to job.newWriter,
      t(en, "Установка", "Installation") to job.base?.installation,
    ))
}
