/*
 * Turns an assistant request's status and error code into a one-line status message, in Russian by
 * default or in English when en is true. Two extension properties sort out cancellation state from
 * the same fields. assistantStatusText branches first on status, and then on the error code inside
 * "interrupted", "failed", "error" and "cancelled". Everything here only reads its inputs, so
 * there is no shared state and no required call order.
 */
package app.ralrevel.preview

// ---------------------------------------------------------------- status text

private const val CANCEL_UNCONFIRMED = "cancel_unconfirmed"

/**
 * Both checks must match: an interrupted request whose error is, for example, "still_running"
 * gives false. This uses the same private constant as the status text, so the two stay in step.
 */
val AssistantLocal.cancellationUnconfirmed: Boolean
    get() = status == "interrupted" &&
        error == CANCEL_UNCONFIRMED
/**
 * True when the status is "cancelling", whatever the error, or when cancellationUnconfirmed is
 * true. A request with status "cancelled" gives false, because its cancellation has already
 * finished.
 */
internal val AssistantLocal.cancellationPending: Boolean
    get() = status == "cancelling" ||
        cancellationUnconfirmed

/**
 * User-facing status text for an assistant request, chosen by status and error code.
 * Returns null once the reply has arrived; unknown statuses are returned as is.
 */
fun assistantStatusText(r: AssistantLocal, replyArrived: Boolean, en: Boolean = false): String? =
    if (replyArrived) null else when (r.status) {
        "interrupted" -> when (r.error) {
            // This uses the same constant as cancellationUnconfirmed, so whenever that property is
            // true and no reply has arrived, this text is the one shown.
            CANCEL_UNCONFIRMED ->
                if (en) "Cancellation unconfirmed. You can retry cancellation"
                else "Отмена не подтверждена. Можно повторить отмену"
            "still_running" ->
                if (en) "The server is still preparing the answer; check the status later"
                else "Сервер ещё готовит ответ; проверьте состояние позже"
            "not_admitted",
            "not_sent" ->
                if (en) "The request did not reach the server; send it again or cancel"
                else "Запрос не дошёл до сервера; отправьте снова или отмените"
            "awaiting_continue" ->
                if (en) "The assistant stopped between steps (the app was closed); saved actions stay. Continue or cancel"
                else "Помощник остановился между шагами (приложение закрывалось); сохранённые действия остаются. Продолжить или отменить"
            else ->
                // Deliberately generic: the raw error code is not shown here.
                if (en) "The state of the request is unknown on this phone; check the status or send the same request again"
                else "Состояние запроса на телефоне неизвестно; проверьте состояние или отправьте тот же запрос снова"
        }
        "completed" ->
            if (en) "The answer is ready on the server · downloading"
            else "Ответ готов на сервере · загружается"
        "failed" -> when {
            // This branch comes before the providerFailureCodes check, so these two codes always
            // get this text. Under status "error", "assistant_context_changed" gets a different
            // message, so the status picks the wording.
            r.error == "source_changed" ||
                r.error == "assistant_context_changed" ->
                if (en) "The data changed while the assistant was working; saved actions stay, the answer was not produced"
                else "Данные изменились во время работы помощника; уже сохранённые действия остаются, ответ не получен"
            // The when branches are tried from top to bottom, so any code that is in this set
            // never reaches the deadline or limit branches below.
            r.error in providerFailureCodes ->
                // A known provider code: its reason plus the "message is saved" addendum.
                "${providerFailureReason(r.error, en)}. ${if (en) "Your message is saved" else "Ваша запись сохранена"}"
            // A deadline failure says that saved actions stay. Unlike most branches, it does not
            // add that the message is saved.
            r.error == "assistant_deadline" ->
                if (en) "The request time limit was exceeded; saved actions stay"
                else "Превышено время ожидания ответа; уже сохранённые действия остаются"
            // The set is built again each time this branch is checked. All four limit or budget
            // codes share one message.
            r.error in setOf(
                "assistant_prompt_limit",
                "assistant_context_budget",
                "tool_budget",
                "assistant_attempts",
            ) ->
                if (en) "The request exceeded the context limit; your message is saved"
                else "Объём данных превысил предел запроса; ваша запись сохранена"
            // Both replacement codes map to the same text, so the user cannot tell a finished
            // replacement from a pending one.
            r.error == "diary_replaced" ||
                r.error == "diary_replacement_pending" ->
                // Never show the raw machine code to users.
                if (en) "The diary dataset was replaced; your message is saved"
                else "Состав дневника был заменён; ваша запись сохранена"
            // Any other failed code falls through to the else branch below, which appends the raw
            // error. For example, "x" gives "...: x", and a null error leaves the text ending in
            // ": ".
            r.error == "installation_revoked" ||
                r.error == "request_device" ->
                if (en) "This phone’s account access changed; your message is saved"
                else "Доступ этого телефона к аккаунту изменился; ваша запись сохранена"
            else ->
                if (en) "The answer was not produced (saved actions stay): ${r.error ?: ""}"
                else "Ответ не получен (уже сохранённые действия остаются): ${r.error ?: ""}"
        }
        "retryable" ->
            if (en) "The provider did not accept the step; you can retry the same request"
            else "Провайдер не принял шаг; можно повторить тот же запрос"
        "unknown" ->
            if (en) "Outcome unknown: the step may have been processed; it is not requested again automatically"
            else "Исход неизвестен: шаг мог быть обработан; повторно автоматически не запрашивается"
        "error" -> when (r.error) {
            "replacement_busy" ->
                if (en) "Diary replacement is in progress; retry later"
                else "Идёт замена дневника; повторите позже"
            "assistant_context_changed" ->
                if (en) "Diary data changed while preparing the request; retry"
                else "Данные дневника обновились во время подготовки запроса; повторите отправку"
            "assistant_busy" ->
                if (en) "Another request is in progress"
                else "Выполняется другой запрос"
            "assistant_disabled" ->
                if (en) "AI is turned off on the server; your message is saved"
                else "ИИ выключен на сервере; ваша запись сохранена"
            "network" ->
                if (en) "No connection to the server; your message is saved"
                else "Нет связи с сервером; ваша запись сохранена"
            else ->
                if (en) "The request failed: ${r.error ?: ""}"
                else "Запрос не выполнен: ${r.error ?: ""}"
        }
        "cancelled" ->
            if (r.error == "superseded") {
                // Only the exact error "superseded" gets this wording.
                if (en) "Replaced by a newer request; your message is saved"
                else "Заменён новым запросом; ваша запись сохранена"
            } else {
                // Every other cancelled request, including one with a null error, gets this
                // generic text.
                if (en) "Request cancelled; your message is saved"
                else "Запрос отменён; ваша запись сохранена"
            }
        "running",
        "sending" ->
            if (en) "Request sent · the assistant is working"
            else "Запрос отправлен · помощник работает"
        "waiting_sync" ->
            if (en) "Saved on this phone · waiting for sync before the request"
            else "Сохранено на телефоне · запрос будет отправлен после синхронизации"
        "cancelling" ->
            if (en) "Waiting for cancellation confirmation"
            else "Ждём подтверждения отмены"
        else -> r.status
    }
