package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * ReviewProgress.kt: домен локального прогресса запроса к помощнику, без сети и Android.
 * phase выводит состояние экрана из статуса и ошибки запроса, наличия ответа и локальных
 * пометок этапов (upload/received/collecting/provider_sent).
 */

/** Коды отказа провайдера модели; для них совет называет причину словами. */
val providerFailureCodes = setOf(
    "provider_refused", "provider_incomplete", "provider_failed", "provider_invalid_output")

/** Отказ провайдера человеческой причиной для фразы «не удалось подготовить анализ: …».
 *  Незнакомый код получает обобщённую причину. */
fun providerFailureReason(error: String?, en: Boolean): String = when (error) {
    "provider_incomplete" -> if (en) "The model returned an incomplete answer" else "Модель вернула неполный ответ"
    "provider_refused" -> if (en) "The model declined the request" else "Модель отклонила запрос"
    "provider_failed" -> if (en) "The model provider reported a failure" else "Провайдер модели сообщил о сбое"
    else -> if (en) "The model answer did not pass validation" else "Ответ модели не прошёл проверку"
}

/**
 * Совет под результатом анализа: человеческая причина по коду [error]; незнакомый код
 * показывается в скобках после общей фразы.
 */
fun reviewFailedHint(error: String?, en: Boolean = false): String = when {
    // данные дневника изменились, пока шёл разбор
    error == "source_changed" || error == "assistant_context_changed" -> {
        if (en) "Server received the review, but could not prepare the analysis: " +
              "diary data changed while the analysis was running."
        else "Сервер получил итог, но подготовить анализ не удалось: " +
              "данные дневника изменились во время разбора."
    }
    // отказ провайдера: причина вставляется в середину фразы, поэтому первая буква строчная
    error in providerFailureCodes ->
        if (en) "Server received the review, but could not prepare the analysis: ${providerFailureReason(error, true).replaceFirstChar { it.lowercase(Locale.ROOT) }}."
        else "Сервер получил итог, но подготовить анализ не удалось: ${providerFailureReason(error, false).replaceFirstChar { it.lowercase(Locale.ROOT) }}."
    // лимит времени на разбор
    error == "assistant_deadline" ->
        if (en) "Server received the review, but could not prepare the analysis: the analysis time limit was exceeded."
        else "Сервер получил итог, но подготовить анализ не удалось: превышено время ожидания разбора."
    // лимиты размера запроса
    error in setOf("assistant_prompt_limit", "assistant_context_budget", "tool_budget", "assistant_attempts") ->
        if (en) "Server received the review, but could not prepare the analysis: the day\u2019s data exceeded the request limit."
        else "Сервер получил итог, но подготовить анализ не удалось: объём данных дня превысил предел запроса."
    // состав дневника заменён или замена ещё идёт
    error == "diary_replaced" || error == "diary_replacement_pending" ->
        if (en) "Server received the review, but could not prepare the analysis: the diary dataset was replaced."
        else "Сервер получил итог, но подготовить анализ не удалось: состав дневника был заменён."
    // доступ устройства к аккаунту изменился
    error == "installation_revoked" || error == "request_device" ->
        if (en) "Server received the review, but could not prepare the analysis: this phone\u2019s account access changed."
        else "Сервер получил итог, но подготовить анализ не удалось: доступ этого телефона к аккаунту изменился."
    // прежний пошаговый прогон был прерван
    error == "assistant_interrupted" ->
        if (en) "Server received the review, but could not prepare the analysis: an earlier multi-step run was interrupted."
        else "Сервер получил итог, но подготовить анализ не удалось: прежний пошаговый запуск был прерван."
    // состояние исходного запроса разошлось с сервером
    error in setOf(
        "assistant_step_input", "step_conflict", "request_conflict", "source_has_request", "source_mismatch",
        "source_length", "source_missing") ->
        if (en) "Server received the review, but could not prepare the analysis: the source request state became outdated."
        else "Сервер получил итог, но подготовить анализ не удалось: состояние исходного запроса устарело."
    else -> {
        val base = if (en) "Server received the review, but could not prepare the analysis"
            else "Сервер получил итог, но подготовить анализ не удалось"
        // A null or blank code gives just the base phrase and a period; any other code is shown
        // raw, e.g. "... (xyz).".
        base + if (error.isNullOrBlank()) "." else " ($error)."
    }
}

/**
 * Фаза по статусу и ошибке запроса. Для выполняющегося запроса (running/waiting_sync/sending)
 * стадию выбирают локальные пометки: [sent] — запрос ушёл провайдеру, [collecting] — идёт сбор,
 * [received] — сервер принял данные, [upload] — идёт загрузка.
 */
fun reviewPhase(
    status:String?,
    error:String?,
    hasReply:Boolean,
    upload:Boolean = false,
    received:Boolean = false,
    collecting:Boolean = false,
    sent:Boolean = false):ReviewPhase = when {
    // A stored reply wins over any status or error, so a failed or cancelled request that still
    // has a reply shows Ready.
    hasReply -> ReviewPhase.Ready
    // These two errors are checked before the status, so assistant_disabled shows Disabled even
    // while the status is running.
    error == "assistant_disabled" -> ReviewPhase.Disabled
    error == "review_upload_rejected" -> ReviewPhase.UploadRejected
    else -> when (status) {
        "interrupted" -> when (error) {
            "cancel_unconfirmed" -> ReviewPhase.CancelUnconfirmed
            "not_admitted", "not_sent" -> ReviewPhase.Offline
            "awaiting_continue" -> ReviewPhase.Paused
            else -> ReviewPhase.Check
        }
        "completed" -> ReviewPhase.Downloading
        "failed" -> ReviewPhase.Failed
        "retryable" -> ReviewPhase.Rejected
        "unknown" -> ReviewPhase.Unknown
        "error" ->
            if (error == "network") ReviewPhase.Offline
            else ReviewPhase.OtherError
        "cancelled" -> ReviewPhase.Cancelled
        "cancelling" -> ReviewPhase.Cancelling
        "running", "waiting_sync", "sending" -> when {
            // The furthest marked stage wins: when both sent and collecting are set, the phase is
            // Running.
            sent -> ReviewPhase.Running
            collecting -> ReviewPhase.Collecting
            // Only waiting_sync without a received mark shows Waiting or Sending; running or
            // sending with no marks falls through to Received.
            !received && status == "waiting_sync" ->
                if (upload) ReviewPhase.Sending
                else ReviewPhase.Waiting
            else -> ReviewPhase.Received
        }
        else -> ReviewPhase.NoRequest
    }
}

/** Фаза разбора по его запросу; канонический разбор считается принятым сервером. */
val ReviewAnalysis.phase: ReviewPhase
    get() = reviewPhase(
        request?.status,
        request?.error,
        replyText != null,
        upload = request?.uploadMs != null,
        received = canonical || request?.receivedMs != null,
        collecting = request?.collectingMs != null,
        sent = request?.providerSentMs != null)

/** Человеческое время прогресса: 0:07, 2:13 — минуты и секунды, без часа. */
fun reviewElapsed(start: Long, end: Long):String {
    // A negative span, such as an end before the start, clamps to zero; the division truncates, so
    // 7999 ms gives 7 s.
    val s = ((end - start).coerceAtLeast(0) / 1000)
    // Minutes are not wrapped into hours, so 3725 s prints as 62:05. Locale.ROOT keeps the digits
    // ASCII whatever the device locale.
    return "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
}

/** Момент на часах телефона в формате HH:mm. */
fun reviewClock(ms:Long):String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
