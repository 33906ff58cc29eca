package app.ralrevel.preview

/**
 * The installation's dataset scope: the appended-epoch id plus the durable-snapshot id, read
 * straight from SQL content.
 */
fun datasetScope(s: NativeStore): String {
  // Only the first writer row counts; with no row the scope starts with "unenrolled".
  val boundary = s.query("SELECT epoch FROM writer").use { c ->
    if (c.moveToFirst()) c.getBlob(0).uuid() else "unenrolled"
  }
  // A missing row and a NULL snapshot both give "local".
  val snapshot = s.query("SELECT snapshot FROM sync").use { c ->
    if (c.moveToFirst() && !c.isNull(0)) c.getBlob(0).uuid() else "local"
  }
  // With neither row present this is "unenrolled:local".
  return "$boundary:$snapshot"
}
@JvmName("datasetScopeOf") fun NativeStore.datasetScope(): String = datasetScope(this)

/**
 * Estimate lifecycle → user-facing Russian copy; the in-progress state can also be shown in
 * English. Unknown statuses are passed through unchanged.
 */
fun mealEstimateStatusText(r: MealEstimateLocal, english: Boolean = false): String =
  mealEstimateStatusText(r.status, r.error, r.recognized, english)

/**
 * The english flag only affects the in-flight statuses. An unlisted failure error is shown inline,
 * as "null" when absent. An unlisted status is returned as is.
 */
fun mealEstimateStatusText(status: String, error: String?, recognized: Boolean, english: Boolean = false): String =
  when (status) {
  // Still in flight: the outcome is not known yet.
  "dispatching", "sending" -> if (english) "Analyzing meal…" else "Анализируем еду…"
  "interrupted" ->
    when (error) {
      "not_sent" -> "Запрос не был отправлен — можно отправить снова"
      "still_running" -> "Оценка ещё выполняется — проверьте состояние позже"
      else -> "Нет связи — проверьте состояние"
    }
  // retryable = the provider never accepted the request; it can be retried explicitly.
  "retryable" -> "Запрос не был принят провайдером — можно явно повторить тем же запросом"
  // unknown = the attempt's outcome cannot be known; a new estimate can still be started.
  "unknown" -> "Исход неизвестен: повторная оплата автоматически не выполняется; можно начать новую оценку"
  // completed without recognition: an explicit blocker, never an empty success.
  "completed" ->
    if (recognized) {
      "Оценка получена"
    } else {
      "Еда не распознана — дополните пояснение или фото; форма не изменена"
    }
  "failed" ->
    when (error) {
      "estimate_disabled" -> "Оценка сейчас недоступна — сохраните вручную"
      "estimate_unavailable" -> "Оценка сейчас недоступна — сохраните вручную"
      "estimate_refused" -> "Оценка отклонена провайдером — форма не изменена"
      "estimate_invalid_output" -> "Некорректный ответ оценки — форма не изменена"
      "estimate_busy" -> "Уже выполняется другая оценка — попробуйте позже"
      else -> "Оценка не выполнена ($error) — форма не изменена"
    }
  "cancelled" -> "Оценка отменена"
  else -> status
}
