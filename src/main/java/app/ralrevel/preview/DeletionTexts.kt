/*
 * Produces every user-visible string for account deletion, in English or Russian depending on the
 * en flag passed to each function. The flag is routed through the private pick helper. Most
 * functions return fixed sentences. refusal and note turn refusal or status code strings into
 * sentences, and note often strips a prefix and hands the rest to refusal. headline, canRetry and
 * canCancel read a DeletionRecord's phase, note, cancelIntent and confirmSent fields to choose the
 * headline and the actions on offer. notConfirmedNote decides when a note demotes a phase's
 * headline to "not confirmed".
 */
package app.ralrevel.preview

import java.time.Instant

// User-facing text of the account deletion screen and notifications.
internal object DeletionTexts {

    fun entry(en: Boolean): String = pick(en, "Удалить аккаунт", "Delete account")

    fun title(en: Boolean): String = pick(en, "Удалить аккаунт RalreVel?", "Delete your RalreVel account?")

    /** Server-side scope. On-device files and computer copies are not claimed here. */
    fun removed(en: Boolean): String = pick(
        en,
        "На сервере будут удалены дневник, фото, Истории, память, чат, настройки, " +
            "подключённые компьютеры и устройства.",
        "The server copy of your diary, photos, Stories, memory, chat, settings, connected " +
            "computers and devices will be deleted.",
    )

    /** The honest boundary: on-device entries stay on this device and are not deleted remotely. */
    fun kept(en: Boolean): String = pick(
        en,
        "Записи и фото, которые уже на телефоне, останутся, и дневник можно вести дальше на этом " +
            "телефоне. Сохранённые копии, файлы на компьютерах и Google-аккаунт не удаляются. Новые " +
            "записи после удаления остаются только здесь: они не попадут ни в одну копию и " +
            "автоматически не перейдут в новый аккаунт.",
        "Entries and photos already on this phone stay, and you can keep the diary on this phone. Saved " +
            "copies, files on computers and your Google account are not deleted. New entries after the " +
            "deletion stay here only: they are not included in any copy and do not move to a new account " +
            "automatically.",
    )

    /**
     * n counts changes still unsent and m counts photos not yet on the phone. Both are inserted as
     * they are, with no plural form chosen, so the same sentence serves every count.
     */
    fun unsent(n: Long, m: Long, en: Boolean): String = pick(
        en,
        "$n изменений ещё не на сервере — их не будет в копии. $m фото ещё не загружены на " +
            "телефон — после удаления они останутся только в сохранённой копии.",
        "$n changes are not on the server yet — they won't be in the copy. $m photos are not on this " +
            "phone yet — after deletion they will exist only in a saved copy.",
    )

    fun drafts(n: Long, en: Boolean): String = pick(
        en,
        "Черновиков на телефоне: $n — они остаются на телефоне.",
        "Drafts on this phone: $n — they stay on this phone.",
    )

    /**
     * A null count shows as a dash. For example, null gives "Connected computers: —" and 3 gives
     * "Connected computers: 3".
     */
    fun computers(n: Int?, en: Boolean): String {
        val count = n?.toString() ?: "—"
        return pick(
            en,
            "Подключённых компьютеров: $count — они потеряют доступ; их файлы не удаляются.",
            "Connected computers: $count — they lose access; their files are not deleted.",
        )
    }

    fun copyIntro(en: Boolean): String = pick(
        en,
        "Копия добровольна. Она содержит подтверждённый сервером дневник; изменения, ещё не " +
            "отправленные с телефона, в неё не входят.",
        "A copy is optional. It holds the diary confirmed by the server; changes not yet sent from " +
            "the phone are not in it.",
    )

    /**
     * The first element of the pair is the save-a-copy label and the second is the
     * delete-without-copy label, each in the chosen language.
     */
    fun copyButtons(en: Boolean): Pair<String, String> = pick(en, "Сохранить копию", "Save a copy") to
        pick(en, "Удалить без копии", "Delete without a copy")

    /**
     * A null file name shows as a dash. The Instant is turned into its ISO-8601 text with toString
     * and then passed to ReplaceTexts.date with the same language flag.
     */
    fun copySaved(name: String?, at: Instant, en: Boolean): String = pick(
        en,
        "Копия сохранена: ${name ?: "—"} (${ReplaceTexts.date(at.toString(), en)}).",
        "Copy saved: ${name ?: "—"} (${ReplaceTexts.date(at.toString(), en)}).",
    )

    fun acknowledge(en: Boolean): String = pick(
        en,
        "Понимаю, что без копии дневник нельзя будет восстановить",
        "I understand the diary can't be restored without a copy",
    )

    fun pending(en: Boolean) = pick(en, "Запрос на удаление отправлен — проверяем результат", "Deletion request sent — checking the result")

    fun received(en: Boolean) = pick(en, "Запрос получен сервером, удаление подтверждается", "The server received the request; deletion is being confirmed")

    fun notConfirmed(en: Boolean) = pick(en, "Удаление не подтверждено", "Deletion not confirmed")

    fun cancelling(en: Boolean) = pick(en, "Отмена сохранена на телефоне — ждём ответа сервера", "The cancel is saved on the phone — waiting for the server")

    fun cancelled(en: Boolean) = pick(en, "Удаление отменено; исполнить этот запрос уже нельзя", "Deletion cancelled; this request can no longer run")

    fun accepted(en: Boolean) = pick(en, "Аккаунт удалён. Доступ к серверу закрыт; данные удаляются с сервера", "Account deleted. Server access is closed; data is being removed from the server")

    /**
     * completedAt is passed straight to ReplaceTexts.date, which here accepts a nullable string.
     */
    fun completed(at: String?, en: Boolean) = pick(en, "Удаление завершено ${ReplaceTexts.date(at, en)}", "Deletion completed ${ReplaceTexts.date(at, en)}")

    fun localMode(en: Boolean) = pick(en, "Аккаунт удалён · дневник ведётся только на этом телефоне", "Account deleted · the diary is kept on this phone only")

    fun localEntries(en: Boolean) = pick(en, "Новые записи сохраняются только на этом телефоне и не попадут ни в одну копию", "New entries are saved on this phone only and are not included in any copy")

    fun noServer(en: Boolean) = pick(en, "Помощник, оценка еды, Истории, компьютеры и копия с сервера недоступны. Единственный запрос к серверу — проверка квитанции удаления, пока оно не завершено.", "The assistant, meal estimates, Stories, computers and the server copy are not available. The only request to the server is the deletion receipt check until it is completed.")

    fun receiptGone(en: Boolean) = pick(en, "Квитанция удаления больше не находится на сервере. Режим «только на этом телефоне» сохранён; автоматические проверки остановлены, проверить вручную можно.", "The deletion receipt is no longer found on the server. The phone-only mode is kept; automatic checks stopped, a manual check is available.")

    /** Text for a client-side refusal code. */
    fun refusal(code: String, en: Boolean): String = when {
        // The branches are tested top to bottom. The exact matches for the pending and deleted
        // holds must come before the general hold: prefix, or they would get the replacement or
        // copy-check text instead.
        code == "link_unreadable" -> pick(
            en, "Запись подключения не читается — сначала «Повторить проверку».",
            "The connection record cannot be read — use «Check again» first.",
        )
        code == "hold:deletion_pending" || code == "hold:account_deleted" -> pick(
            en, "Удаление аккаунта уже начато.", "The account deletion has already started.",
        )
        code.startsWith("hold:") -> pick(
            en,
            "Сейчас дневник удерживается заменой или проверкой копии — удаление недоступно.",
            "The diary is held by a replacement or a copy check — deletion is not available.",
        )
        code == "not_connected" -> pick(
            en,
            "Удалить аккаунт можно только с текущего основного телефона, подключённого к аккаунту.",
            "The account can be deleted only from its current primary phone.",
        )
        code == "legacy_readonly" -> pick(
            en,
            "Это офлайн-копия прежнего preview: аккаунта у неё нет.",
            "This is an offline copy of an earlier preview: it has no account.",
        )
        // Matches any one of the three operation codes. The set is built again on each call.
        code in setOf("restore_active", "export_active", "replace_active") -> pick(
            en,
            "Уже идёт другая операция (восстановление, копия или замена). Дождитесь её окончания.",
            "Another operation (restore, copy or replacement) is in progress. Wait until it ends.",
        )
        code == "runtime_active" -> pick(
            en,
            "Выполняется запрос помощника, Истории, оценки еды или жалобы. Дождитесь его окончания.",
            "An assistant, story, meal or report request is running. Wait until it ends.",
        )
        else -> pick(en, "Удаление сейчас недоступно ($code).", "Deletion is not available now ($code).")
    }

    /** The short note line for a deletion note code. */
    fun note(code: String?, en: Boolean): String? = when {
        // A null code and both plain cancellation codes give no note line at all, leaving only the
        // headline.
        code == null || code == "cancelled_before_confirm" || code == "status_cancelled" -> null
        // Strips the label and reuses the refusal text. For example, "precondition:not_connected"
        // becomes refusal("not_connected").
        code.startsWith("precondition:") -> refusal(code.removePrefix("precondition:"), en)
        "deletion_not_" in code ->
            pick(en, "Запрос не отправлен: операция уже изменилась (например, отмена сохранена раньше).",
                "The request was not sent: the operation had already changed (for example, a cancel was saved first).")
        // This check runs after the "deletion_not_" substring test, so a code holding both parts
        // gets the earlier text.
        code.endsWith("origin_changed") || "context_changed" in code || "operation_changed" in code ->
            pick(en, "Аккаунт, адрес сервера или копия дневника на телефоне изменились; запрос не отправлен.",
                "The account, the server address or the diary copy on the phone changed; the request was not sent.")
        // removePrefix changes only codes that start with "refused:". A code such as
        // "hold:account_deleted" reaches refusal unchanged and matches its exact hold branch.
        code.startsWith("refused:") || code.startsWith("hold:") -> refusal(code.removePrefix("refused:"), en)
        // A hold behind a step label, e.g. "confirm:hold:<code>".
        code.substringAfter(':').startsWith("hold:") -> refusal(code.substringAfter(':'), en)
        // These suffix tests match whatever step label comes before the colon, so the same text
        // appears whatever the label.
        code.endsWith(":account_ai_busy") -> pick(en, "Дождитесь окончания запроса ИИ или отмените создание Истории",
            "Wait for the AI request to finish or cancel the Story")
        code.endsWith(":account_ai_unresolved") -> pick(en, "Сервер выясняет исход запроса ИИ; удаление станет доступно после выяснения",
            "The server is checking the outcome of an AI request; deletion becomes available afterwards")
        code.endsWith(":account_busy") -> pick(en, "Сервер выполняет другую операцию этого аккаунта · повторите позже",
            "The server is busy with this account · try again later")
        // An expired admission and the two status codes share one "unknown or expired" sentence.
        code.endsWith(":deletion_admission_expired") || code == "status_expired" || code == "status_admission_other" ->
            pick(en, "Статус неизвестен или срок операции истёк", "Status unknown or the request expired")
        // Any code that starts with "cancel_" shows the cancelled text. "cancelled_before_confirm"
        // never reaches this branch, because the first branch already returned null for it.
        code.endsWith(":deletion_cancelled") || code.startsWith("cancel_") -> cancelled(en)
        code.endsWith(":deletion_terms_changed") ->
            pick(en, "Условия удаления изменились — обновите приложение и начните заново.",
                "The deletion terms changed — update the app and start again.")
        // A changed target and any code containing ":forbidden" both reuse the primary-phone
        // refusal text.
        code.endsWith(":deletion_target_changed") || ":forbidden" in code ->
            refusal("not_connected", en)
        // `installation_unknown` as `status_not_found:installation_unknown` or as a `…:installation_unknown` label.
        code.startsWith("status_not_found:installation_unknown") || code.endsWith(":installation_unknown") ->
            pick(en, "Аккаунт на сервере не найден · удаление не подтверждено, статус неизвестен",
                "The account is not found on the server · deletion not confirmed, status unknown")
        // Runs only after the installation_unknown branch above. Every other status_not_found code
        // therefore shares the expired text.
        code.startsWith("status_not_found") -> pick(en, "Статус неизвестен или срок операции истёк",
            "Status unknown or the request expired")
        "device_revoked" in code || "account_deleted" in code ->
            pick(en, "Доступ этого телефона к серверу закрыт — итог показывает только квитанция удаления.",
                "This phone's server access is closed — only the deletion receipt shows the outcome.")
        // The network and 429 checks after this one are substring tests and run in order. For
        // example, "confirm:http:503" contains ":5" and gets the no-answer text. Any code that is
        // still unmatched after that is shown raw after "Server answer:".
        code.endsWith("dispatch_busy") || code.endsWith("collection_busy") || code.endsWith("replace_busy") ->
            pick(en, "Телефон занят другим запросом или сбором; ничего не изменено — повторите позже.",
                "The phone is busy with another request or collection; nothing was changed — try again later.")
        "network" in code || ":5" in code -> pick(en, "Нет ответа сервера — исход неизвестен; проверьте статус позже.",
            "No answer from the server — the outcome is unknown; check the status later.")
        "429" in code -> pick(en, "Слишком частые проверки — следующая будет позже.",
            "Too many checks — the next one comes later.")
        else -> pick(en, "Ответ сервера: $code", "Server answer: $code")
    }

    /** "Deletion not confirmed" codes get the not-confirmed headline instead of "Request sent". */
    fun notConfirmedNote(code: String?): Boolean = code != null && (
        code.startsWith("status_admitted") || code.startsWith("status_not_found") ||
            code == "status_expired" || code == "status_admission_other" ||
            code.startsWith("confirm:http:409:") || code.startsWith("precondition:") ||
            code.startsWith("prepare:")
        )

    /**
     * An unknown phase falls through to the cancelled text. busy changes the result only for
     * prepared and admitted. For example, admitted with busy false shows "Deletion not confirmed"
     * rather than the pending text.
     */
    fun headline(r: DeletionRecord, busy: Boolean, en: Boolean): String = when (r.phase) {
        "accepted" -> accepted(en)
        "completed" -> completed(r.completedAt, en)
        "received" -> when {
            // cancelIntent is checked before the note, so a saved cancel wins even when the note
            // is a not-confirmed code.
            r.cancelIntent -> cancelling(en)
            // For example, a received record with note "status_expired" shows the not-confirmed
            // headline instead of the received one.
            notConfirmedNote(r.note) -> notConfirmed(en)
            else -> received(en)
        }
        "cancelling" -> cancelling(en)
        "cancelled" -> cancelled(en)
        "prepared", "admitted" -> if (busy) pending(en) else notConfirmed(en)
        "confirming" -> if (notConfirmedNote(r.note)) notConfirmed(en) else pending(en)
        else -> cancelled(en)
    }

    /**
     * DeletionRules.retryable must agree and the phase must fit. A confirming record qualifies
     * only when its note is a not-confirmed code, such as "prepare:x" or "confirm:http:409:y".
     */
    fun canRetry(r: DeletionRecord): Boolean = DeletionRules.retryable(r) && (
        r.phase in setOf("prepared", "admitted", "received") ||
            (r.phase == "confirming" && notConfirmedNote(r.note))
        )

    /**
     * Unlike canRetry, this function does not consult DeletionRules. A received record can be
     * cancelled only if a confirm was sent and its note is a not-confirmed code, such as
     * "status_expired".
     */
    fun canCancel(r: DeletionRecord): Boolean = r.phase in setOf("prepared", "admitted", "confirming", "cancelling") ||
        (r.phase == "received" && r.confirmSent && notConfirmedNote(r.note))

    /**
     * Returns the English text when en is true and the Russian text otherwise. Every public text
     * function goes through here.
     */
    private fun pick(en: Boolean, ru: String, eng: String) = if (en) eng else ru
}
