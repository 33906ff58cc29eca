/*
 * Turns a locally stored story generation job into one display line, using only its fields and
 * changing nothing. The outer when switches on r.status. Only the "failed" and "interrupted"
 * branches look further at r.error, and only "preparing" reads the progress counters, so
 * r.prepared 3 and r.total 7 yield "Preparing your days: 3 of 7". Each branch has an English and a
 * Russian string selected by en, except the fallbacks. An unrecognised status is returned verbatim
 * in both languages. An unrecognised interrupted error, including a null one, falls to the
 * no-connection message.
 */
package app.ralrevel.preview

// User-facing label for a story generation job row. `delivered` tells whether a
// completed story has already reached the archive; `en` picks English over Russian.
fun storyJobStatusText(
    r: StoryJobLocal,
    delivered: Boolean,
    en: Boolean,
): String = when (r.status) {
    // The request has left the client and the server is writing the story.
    "running", "dispatching", "prepared" ->
        if (en) "The story is being written on the server — you can close the app"
        else "История создаётся на сервере — приложение можно закрыть"
    "sending" ->
        if (en) "Sending the request…" else "Отправляем запрос…"
    "accepted" ->
        if (en) "The server accepted the request" else "Запрос принят сервером"
    "completed" ->
        if (delivered) {
            // Reached only when the caller passes delivered as true. The "completed" status itself
            // is identical in both branches, so this short form depends entirely on the caller's
            // own check that the story is already in the archive.
            if (en) "The story is ready" else "История готова"
        } else {
            // Shown for a completed job while delivered is false. The same stored status keeps
            // telling the user that the archive step is still pending until the caller starts
            // passing true.
            if (en) "The story is ready — adding it to the archive…"
            else "История готова — добавляем в архив…"
        }
    "empty" ->
        if (en) "No data for this period — no story was created"
        else "За этот период нет данных — история не создана"
    "retryable" ->
        if (en) "The provider did not accept the request — you can retry it"
        else "Провайдер не принял запрос — можно повторить"
    "unknown" ->
        if (en) "Unknown outcome: the request may have been accepted. A retry may be charged again."
        else "Исход неизвестен: запрос мог быть принят. Повтор может быть оплачен повторно."
    "cancelled" ->
        if (en) "Creation cancelled" else "Создание отменено"
    // Known failure codes get their own wording; anything else shows the raw code.
    "failed" -> when (r.error) {
        "device_revoked" ->
            if (en) "This phone was disconnected — creation stopped"
            else "Телефон отключён — создание остановлено"
        "report_disabled" ->
            if (en) "Story creation is unavailable right now"
            else "Создание историй сейчас недоступно"
        "report_period" ->
            if (en) "This period cannot be requested"
            else "Этот период нельзя запросить"
        "report_busy" ->
            if (en) "Another story is already being created"
            else "Уже создаётся другая история"
        "report_owner", "report_replica_ahead" ->
            if (en) "The account or replica changed — create the story again"
            else "Аккаунт или копия изменились — создайте историю заново"
        "report_invalid_output" ->
            if (en) "The result did not pass the check — nothing was saved"
            else "Результат не прошёл проверку — ничего не сохранено"
        "report_part_budget", "report_summary_budget" ->
            if (en) "A day has too many records to calculate — no story was created; the archive is unchanged"
            else "За один из дней слишком много записей для расчёта — история не создана, архив не изменён"
        else -> "${if (en) "The story could not be created" else "Историю не удалось создать"} (${r.error})"
    }
    "preparing" ->
        if (en) "Preparing your days: ${r.prepared} of ${r.total}"
        else "Готовим дни: ${r.prepared} из ${r.total}"
    "interrupted" -> when (r.error) {
        "not_sent" ->
            if (en) "The request was not sent" else "Запрос не был отправлен"
        "context_changed" ->
            if (en) "The account or replica changed — nothing was sent"
            else "Аккаунт или копия изменились — запрос не отправлен"
        else ->
            if (en) "No connection — check the status later"
            else "Нет связи — проверьте состояние позже"
    }
    else -> r.status
}
