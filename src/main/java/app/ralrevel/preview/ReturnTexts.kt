/*
 * Turns the state codes of an account-return flow, which brings an earlier account onto this phone
 * through Google sign-in, into Russian or English user-facing text. Every public function takes an
 * en flag and passes both translations to the private localize, which picks one. Callers pass raw
 * strings such as entry-block codes, outcome strings, barrier phases and activation problem codes.
 * The object matches them by equality, prefix or substring and returns a message, or null where
 * nothing should be shown. It keeps no state, so calls can come in any order; some lookups hand
 * off to ReplaceTexts for shared hold texts, sizes and dates.
 */
package app.ralrevel.preview

/**
 * Stateless singleton: each function depends only on its arguments and the ReplaceTexts helpers it
 * calls.
 */
internal object ReturnTexts {
    fun title(en: Boolean) =
        localize(en, "Вернуть прежний аккаунт через Google", "Return your earlier account with Google")

    /**
     * Builds the ordered paragraphs of the confirmation sheet. The list holds six strings, or
     * seven when unconnected is true.
     */
    fun sheet(en: Boolean, unconnected: Boolean) = buildList {
        add(localize(en,
            "Этот телефон станет основным для аккаунта выбранного Google. Прежний телефон потеряет доступ к серверу; записи на нём останутся.",
            "This phone becomes the main phone of the account linked to the chosen Google. The earlier phone loses server access; its entries stay on it."))
        add(localize(en,
            "Компьютеры, Markdown и подписка останутся у аккаунта.",
            "Computers, Markdown and the subscription stay with the account."))
        add(localize(en,
            "Дневник, фото, память и Истории с сервера загрузятся сюда. Записи, которые прежний телефон не успел отправить, не переносятся.",
            "The diary, photos, memory and Stories from the server load here. Entries the earlier phone did not send are not transferred."))
        add(localize(en,
            "Записи, которые уже есть на этом телефоне, останутся в отдельной прежней копии на телефоне и в аккаунт не отправятся.",
            "Entries already on this phone stay in a separate earlier copy on the phone and are not sent to the account."))
        add(localize(en,
            "Автоматический сбор на этом телефоне начнётся с момента возврата: только новые данные, без добора прошлой активности. История из облака восстановится полностью.",
            "Automatic collection on this phone starts at the moment of the return: only new data, no backfill of past activity. The history from the cloud is restored in full."))
        // The connect-first paragraph goes in just before the closing Google-data note, so that
        // note always stays last.
        if (unconnected)
            add(localize(en,
                "Сначала телефон подключится к серверу.",
                "The phone connects to the server first."))
        add(localize(en,
            "Google передаёт RalreVel только данные профиля для проверки.",
            "Google shares only profile data with RalreVel for the check."))
    }

    fun continueButton(en: Boolean) = localize(en, "Продолжить через Google", "Continue with Google")
    fun cancel(en: Boolean) = localize(en, "Отмена", "Cancel")
    fun unavailable(en: Boolean) = localize(en,
        "Вход через Google появится после настройки сервера.",
        "Google sign-in will be available after the server is set up.")
    fun availabilityUnknown(en: Boolean) = localize(en,
        "Не удалось проверить доступность входа через Google.",
        "Could not check whether Google sign-in is available.")
    fun checking(en: Boolean) = localize(en,
        "Проверяем доступность входа через Google…",
        "Checking whether Google sign-in is available…")

    /**
     * Returns the reason text for a code that blocks starting a return. restore_active and
     * export_active share one message. Any other code falls through to ReplaceTexts.hold, whose
     * nullable result is returned unchanged, so an unknown code can give null.
     */
    fun entry(code: String, en: Boolean): String? = when (code) {
        "device_revoked" -> localize(en,
            "Этот телефон отключён от аккаунта: отозванная установка не может вернуть аккаунт.",
            "This phone is disconnected from the account: a revoked installation cannot return an account.")
        "legacy_readonly" -> localize(en,
            "Для этой прежней копии возврат аккаунта недоступен.",
            "An account return is not available for this earlier copy.")
        "restore_active" -> localize(en,
            "Сначала завершите восстановление или экспорт копии.",
            "First finish the restore or the copy export.")
        "runtime_active" -> localize(en,
            "Дождитесь ответа на запросы к ассистенту, еде или Историям.",
            "Wait for the answers to assistant, meal or Story requests.")
        "export_active" -> localize(en,
            "Сначала завершите восстановление или экспорт копии.",
            "First finish the restore or the copy export.")
        "installation_key" -> localize(en,
            "Ключ этой установки недоступен; возврат невозможен.",
            "The key of this installation is unavailable; a return is not possible.")
        "restore_loading" -> localize(en,
            "Дождитесь загрузки дневника или начните новый дневник.",
            "Wait until the diary is loaded or start a new diary.")
        else -> ReplaceTexts.hold(code, en)
    }

    /**
     * Branches are tried top to bottom and most use contains, so the first matching substring
     * wins. For example, "failed:network" reaches the network branch before the generic failed
     * branch, and a string containing both account_busy and device_revoked gets the busy text.
     */
    fun outcome(o: String, en: Boolean): String? {
        // Credential cancellations give no message at all. This check runs before every substring
        // test, so a string such as "cancelled:credential:network" is not caught by the network
        // branch further down.
        if (o.startsWith("cancelled:credential")) return null
        return when {
            o.contains("no_google_account") ->
                localize(en,
                    "На телефоне нет аккаунта Google. Добавьте его в настройках Android.",
                    "There is no Google account on this phone. Add one in Android settings.")
            // Both unavailable codes reuse unavailable(en), so this outcome shows the same wording
            // as the sheet's server-not-set-up notice.
            o.contains("google_sign_in_unavailable") || o.contains("credential_unavailable") ->
                unavailable(en)
            o.contains("google_identity_invalid") ->
                localize(en, "Google не подтвердил вход.", "Google did not confirm the sign-in.")
            o.contains("identity_provider_unavailable") ->
                localize(en, "Проверка Google временно недоступна.",
                    "Google verification is temporarily unavailable.")
            o.contains("google_challenge_expired") ->
                localize(en, "Время входа истекло.", "The sign-in timed out.")
            o.contains("google_identity_unknown") ->
                localize(en, "Этот Google не связан с аккаунтом RalreVel.",
                    "This Google account is not linked to RalreVel.")
            o.contains("return_same_owner") ->
                localize(en, "Этот Google уже связан с аккаунтом этого телефона.",
                    "This Google account is already linked to this phone's account.")
            // Whatever follows the marker, minus one leading colon, selects the occupied detail.
            // For example, "refused:return_source_occupied:jobs" gives "jobs", which becomes "an
            // operation". If nothing follows the marker, the empty reason falls to the generic
            // "data".
            o.contains("return_source_occupied") ->
                occupied(o.substringAfter("return_source_occupied").removePrefix(":"), en)
            o.contains("account_deleted") ->
                localize(en, "Аккаунт этого Google удалён. Вернуть его нельзя.",
                    "The account of this Google was deleted and cannot be returned.")
            o.contains("account_busy") ->
                localize(en,
                    "Аккаунт занят другой операцией (чтение или синхронизация). "
                        + "Подождите немного и повторите вход.",
                    "The account is busy with another operation (a read or sync). "
                        + "Wait a moment and sign in again.")
            // Reuses the entry text, so a revoked device reads the same whether the sheet was
            // blocked or the server answered with that code.
            o.contains("device_revoked") -> entry("device_revoked", en)
            o.contains("return_target_changed") ->
                localize(en, "Привязка Google изменилась во время проверки.",
                    "The Google link changed during the check.")
            o.contains("return_context_changed") ||
                o.contains("return_operation_closed") ||
                o.contains("context_changed") ->
                localize(en,
                    "Состояние телефона изменилось. Начните возврат заново.",
                    "This phone's state changed. Start the return again.")
            o.contains("google_identity_taken") ->
                localize(en, "Этот Google уже связан с другим аккаунтом RalreVel.",
                    "This Google is already linked to another RalreVel account.")
            o.contains("google_identity_conflict") ->
                localize(en, "К аккаунту уже привязан другой Google.",
                    "Another Google is already linked to this account.")
            o.contains("auth_rate") || o.contains("auth_capacity") ->
                localize(en, "Слишком много попыток входа. Повторите позже.",
                    "Too many sign-in attempts. Try again later.")
            // Prefix match only, unlike the substring checks above, so too_late counts only at the
            // start of the outcome.
            o.startsWith("too_late") ->
                localize(en, "Слишком поздно: аккаунт уже возвращён.",
                    "Too late: the account has already been returned.")
            // Exact matches only. Other cancelled variants that match no later branch give null.
            o == "cancelled" || o == "cancelled:local" ->
                localize(en,
                    "Возврат отменён. Дневник на телефоне не менялся.",
                    "The return was cancelled. The diary on this phone did not change.")
            o == "linked" ->
                localize(en, "Google привязан к аккаунту.", "Google is linked to the account.")
            // A network failure is found by prefix or by ":network" anywhere. So "refused:network"
            // gets the no-connection text, because this branch comes before the generic refused
            // one.
            o.startsWith("failed:network") || o.contains(":network") ->
                localize(en, "Нет связи с сервером.", "No connection to the server.")
            o.startsWith("restart_required") ->
                localize(en, "Дневник загружен. Перезапустите приложение.",
                    "The diary is loaded. Restart the app.")
            // Outcomes starting with space give null here; phase builds its own not-enough-space
            // text from the barrier's shortfall.
            o.startsWith("space") -> null
            // The local copy hold markers are checked before the generic failed/refused branch. So
            // "failed:hold:pointer" gets the copy-check text rather than the plain failure text.
            o.contains("hold:pointer") ||
                o.contains("hold:replica_") ||
                o.contains("hold:receipt_") ||
                o.contains("hold:replace_records") ->
                localize(en,
                    "Состояние копии дневника на телефоне требует проверки; запрос не отправлен, возврат остановлен. Дневник только для чтения.",
                    "The state of the diary copy on this phone needs a check; nothing was sent, the return is paused. The diary is read-only.")
            // Catch-all for failure and refusal prefixes. Any other unrecognised string falls to
            // else and gives null.
            o.startsWith("failed") || o.startsWith("refused") ->
                localize(en, "Не удалось выполнить. Дневник на телефоне сохранён.",
                    "This did not work. The diary on this phone is kept.")
            else -> null
        }
    }

    /**
     * Maps the occupied reason to a noun phrase that is placed into one fixed sentence. "identity"
     * inserts "Google" untranslated in both languages, and any unknown reason inserts "data".
     */
    private fun occupied(reason: String, en: Boolean): String {
        val data = when (reason) {
            "diary" -> localize(en, "записи", "entries")
            "jobs" -> localize(en, "операция", "an operation")
            "ai" -> localize(en, "запрос к ИИ", "an AI request")
            "deletion" -> localize(en, "операция удаления", "a deletion operation")
            "computers" -> localize(en, "компьютеры", "computers")
            "identity" -> "Google"
            else -> localize(en, "данные", "data")
        }
        return localize(en,
            "У аккаунта этого телефона уже есть $data. Объединения нет; дневник телефона сохранён.",
            "This phone's account already has $data. Accounts are not merged; the phone's diary is kept.")
    }

    /**
     * Order matters. "sent" with post "handed" is caught before the general sent branch. A
     * hydrating barrier whose note is "space" is caught before the shared committed/hydrating
     * loading text. Any phase not listed, including an unknown one, gets the restart text.
     */
    fun phase(b: ReturnBarrier, progress: String?, en: Boolean): String = when {
        b.phase == "prepared" ->
            localize(en,
                "Идёт вход через Google. Дневник на телефоне пока только для чтения.",
                "Signing in with Google. The diary on this phone is read-only for now.")
        b.phase == "sent" && b.post == "handed" ->
            localize(en, "Отправляем запрос на возврат…", "Sending the return request…")
        // Every other sent state hands the barrier note to uncertain, which chooses among its
        // messages.
        b.phase == "sent" -> uncertain(b.note, en)
        // The shortfall is formatted by ReplaceTexts.size. Because localize receives both strings,
        // size is evaluated for each language on every call.
        b.phase == "hydrating" && b.note == "space" ->
            localize(en,
                "Недостаточно места: нужно ещё ${ReplaceTexts.size(b.shortfall, en)}.",
                "Not enough space: ${ReplaceTexts.size(b.shortfall, en)} more is needed.")
        // With progress "3/10" the English text reads "Loading the account's diary: 3/10. Entries
        // and collection are paused."; with null progress the colon part is left out.
        b.phase in setOf("committed", "hydrating") ->
            localize(en,
                "Загружаем дневник аккаунта" +
                    (progress?.let { ": $it" } ?: "") + ". Записи и сбор приостановлены.",
                "Loading the account's diary" +
                    (progress?.let { ": $it" } ?: "") + ". Entries and collection are paused.")
        b.phase == "verified" ->
            localize(en, "Дневник загружен, готовим переключение…", "The diary is loaded, preparing the switch…")
        else ->
            localize(en, "Дневник загружен. Перезапустите приложение.",
                "The diary is loaded. Restart the app.")
    }

    /**
     * A null stage, or any stage other than the three named, gets the generic loading sentence.
     */
    fun loadingStage(stage: ReturnStage?, en: Boolean): String = when (stage) {
        ReturnStage.PREPARING ->
            localize(en, "Готовим загрузку дневника аккаунта…",
                "Preparing the download of the account's diary…")
        ReturnStage.PAGES ->
            localize(en, "Загружаем страницы дневника аккаунта…",
                "Loading the pages of the account's diary…")
        ReturnStage.FINISHING ->
            localize(en, "Догружаем последние изменения и файлы, затем проверяем полноту…",
                "Loading the latest changes and files, then checking completeness…")
        else -> localize(en, "Загружаем дневник аккаунта…", "Loading the account's diary…")
    }

    /**
     * done and total are inserted exactly as stored in the count; no ratio or percentage is
     * computed.
     */
    fun pagesDone(c: ReturnCount, en: Boolean) =
        localize(en,
            "Загружено страниц: ${c.done} из ${c.total}.",
            "Completed pages: ${c.done} of ${c.total}.")

    fun filesDone(c: ReturnCount, en: Boolean) =
        localize(en,
            "Загружено и проверено файлов: ${c.done} из ${c.total}.",
            "Files downloaded and checked: ${c.done} of ${c.total}.")

    /**
     * Shown when the server snapshot changed and page loading starts over.
     */
    fun restarted(en: Boolean) = localize(en,
        "Снимок дневника на сервере обновился — страницы загружаются заново.",
        "The diary snapshot on the server was renewed — the pages are loading again.")

    fun paused(en: Boolean) = localize(en,
        "Загрузка дневника аккаунта приостановлена. «Продолжить» продолжит её.",
        "The download of the account's diary is paused. \"Continue\" resumes it.")

    fun stopped(en: Boolean) = localize(en,
        "Загрузка дневника аккаунта остановлена.",
        "The download of the account's diary stopped.")

    fun entriesPaused(en: Boolean) =
        localize(en, "Записи и сбор приостановлены.", "Entries and collection are paused.")

    /**
     * Joins only the counts that are present, with "; ". It returns null when p is null or both
     * counts are null. Example: pages 3 of 10 and no files gives "Last known in this session:
     * completed pages 3 of 10."
     */
    fun lastKnown(p: ReturnProgress?, en: Boolean): String? {
        val parts = listOfNotNull(
            p?.pages?.let {
                localize(en, "загружено страниц ${it.done} из ${it.total}",
                    "completed pages ${it.done} of ${it.total}")
            },
            p?.files?.let {
                localize(en, "загружено и проверено файлов ${it.done} из ${it.total}",
                    "files downloaded and checked ${it.done} of ${it.total}")
            },
        )
        if (parts.isEmpty()) return null
        return localize(en, "Последнее известное в этом сеансе: ", "Last known in this session: ") +
            parts.joinToString("; ") + "."
    }

    /**
     * Chooses text for a sent barrier whose result is unknown, going by the note.
     */
    fun uncertain(note: String?, en: Boolean) = when {
        note == "return_record_mismatch" ->
            localize(en,
                "Ответ сервера не совпадает с операцией этого телефона. Дневник сохранён и открыт только для чтения.",
                "The server's answer does not match this phone's operation. The diary is kept and read-only.")
        // A revoked-prefixed note, or exactly account_deleted, means access is closed.
        note == "account_deleted" || note?.startsWith("revoked") == true -> {
            // The reason says deleted when the note equals or ends with account_deleted. So
            // "revoked:account_deleted" gives "account deleted", while plain "revoked" gives
            // "moved to another phone".
            val reason = if (note == "account_deleted" || note?.endsWith("account_deleted") == true)
                localize(en, "аккаунт удалён", "account deleted")
            else localize(en, "аккаунт перенесён на другой телефон", "moved to another phone")
            localize(en,
                "Подтвердить результат возврата на этом телефоне нельзя: доступ к аккаунту закрыт ($reason). Дневник сохранён и открыт только для чтения.",
                "The return result cannot be confirmed on this phone: access to the account is closed ($reason). The diary is kept and read-only.")
        }
        // Any other non-null note gets the no-answer text, except restart, network, notes starting
        // with http:5, and protocol_error. Those, and a null note, fall to the neutral "checking
        // the result" text.
        note != null && note != "restart" && note != "network" &&
            !note.startsWith("http:5") && note != "protocol_error" ->
            localize(en,
                "Сервер сейчас не ответил; результат уточним позже. Дневник только для чтения.",
                "The server did not answer; we will check the result later. The diary is read-only.")
        else ->
            localize(en,
                "Результат уточняется. Дневник на телефоне сохранён и пока только для чтения.",
                "Checking the result. The diary on this phone is kept and read-only for now.")
    }

    /**
     * The three known kinds map directly. Every other kind is treated as a failed check: the
     * activationProblem sentence and a fixed read-only explanation, joined by one space.
     */
    fun activation(v: ReturnActivationView.State, en: Boolean) = when (v.kind) {
        "checking" -> localize(en,
            "Проверяем загруженный дневник возвращённого аккаунта. До окончания проверки дневник только для чтения.",
            "Checking the returned account's loaded diary. Until the check ends the diary is read-only.")
        "prepare" -> localize(en,
            "Дневник загружен, готовим переключение…", "The diary is loaded, preparing the switch…")
        "restart" -> localize(en,
            "Дневник загружен. Перезапустите приложение.",
            "The diary is loaded. Restart the app.")
        else -> "${activationProblem(v.problem, en)} " + localize(en,
            "Дневник открыт только для чтения, прежняя копия на телефоне сохранена, запрос на возврат повторно не отправляется. Повторите проверку; если причина не устранена, дневник остаётся только для чтения.",
            "The diary is read-only, the earlier copy on the phone is kept and the return request is not sent again. Check again; while the cause remains, the diary stays read-only.")
    }

    /**
     * A null code matches neither set and has no prefix, so it gets the final unreadable-diary
     * text, as does any unrecognised code.
     */
    fun activationProblem(code: String?, en: Boolean) = when {
        code in setOf(
            "replica_not_ready",
            "replica_files_missing",
            "replica_behind",
            "replica_not_empty",
        ) ->
            localize(en,
                "Проверка загруженного дневника не прошла: не все записи или фотографии на месте.",
                "The loaded diary did not pass its check: not every entry or photo is in place.")
        // Any seed_ prefix or either of the two listed seed codes selects the collection-boundary
        // message. For example, "seed_gap" lands here.
        code?.startsWith("seed_") == true || code in setOf(
            "return_seed_missing",
            "return_seed_mismatch",
        ) ->
            localize(en,
                "Проверка не прошла: не подтверждена граница новых данных для сбора на этом телефоне.",
                "The check did not pass: the boundary of new data for collection on this phone is not confirmed.")
        code == "return_record_mismatch" ->
            localize(en,
                "Проверка не прошла: данные аккаунта на телефоне не совпадают с подтверждённым возвратом.",
                "The check did not pass: the account data on this phone does not match the confirmed return.")
        code == "return_pointer" ->
            localize(en,
                "Проверка не прошла: выбор активной копии дневника не подтверждён.",
                "The check did not pass: the choice of the active diary copy is not confirmed.")
        else ->
            localize(en,
                "Проверка загруженного дневника не прошла: его не удалось прочитать.",
                "The loaded diary did not pass its check: it could not be read.")
    }

    /**
     * True only for a sent barrier whose post is "unknown" and whose note is neither
     * revoked-prefixed nor account_deleted. A null note passes. These exclusions are the same
     * notes that uncertain reports as closed access.
     */
    fun checkable(b: ReturnBarrier): Boolean =
        b.phase == "sent" && b.post == "unknown" &&
            b.note?.startsWith("revoked") != true &&
            b.note != "account_deleted"

    fun checkButton(en: Boolean) = localize(en, "Проверить", "Check")
    fun cancelReturn(en: Boolean) = localize(en, "Отменить возврат", "Cancel the return")
    fun cancelSignIn(en: Boolean) = localize(en, "Отменить вход", "Cancel the sign-in")
    fun proceed(en: Boolean) = localize(en, "Продолжить", "Continue")
    fun restartButton(en: Boolean) = localize(en, "Перезапустить приложение", "Restart the app")
    fun recheck(en: Boolean) = localize(en, "Повторить проверку", "Check again")

    /**
     * Both counts are inserted verbatim into one fixed sentence.
     */
    fun kept(unsent: Long, drafts: Long, en: Boolean) =
        localize(en,
            "Прежняя копия на телефоне: $unsent неотправленных изменений, $drafts черновиков — сохранены, в возвращённый аккаунт не отправляются.",
            "The earlier copy on the phone: $unsent unsent changes, $drafts drafts — kept, not sent to the returned account.")

    fun returned(en: Boolean) = localize(en, "Аккаунт возвращён", "Account returned")

    /**
     * The start moment is formatted through ReplaceTexts.date for the chosen language.
     */
    fun collection(at: String, en: Boolean) =
        localize(en,
            "Сбор данных на этом телефоне — только новые данные с ${ReplaceTexts.date(at, en)}; прошлая активность не добирается. Нужны разрешения этого телефона; календари выбираются заново на этом телефоне.",
            "Data collection on this phone — only new data from ${ReplaceTexts.date(at, en)}; past activity is not backfilled. This phone's permissions are needed; calendars are chosen again on this phone.")

    fun emptyReturned(en: Boolean) =
        localize(en,
            "В возвращённом аккаунте пока нет записей: начните новый дневник или дождитесь восстановления копии через компьютер.",
            "The returned account has no entries yet: start a new diary or wait for a copy to be restored from the computer.")

    fun later(en: Boolean) = localize(en, "Позже", "Later")

    fun moved(en: Boolean) =
        localize(en, "Аккаунт перенесён на другой телефон", "Account moved to another phone")

    fun movedText(en: Boolean) =
        localize(en,
            "Этот телефон больше не связан с сервером. Записи и фото остаются здесь; новые записи сохраняются только на этом телефоне. Ранее сохранённые копии можно проверить в «Резервной копии».",
            "This phone is no longer connected to the server. Entries and photos stay here; new entries are kept only on this phone. Saved copies can be checked in Backup.")

    fun linkButton(en: Boolean) =
        localize(en, "Привязать Google к этому аккаунту", "Link Google to this account")

    /**
     * Name and date are each appended after " · " only when non-null. For example, name "a" with
     * no date gives "Google is linked · a".
     */
    fun linked(name: String?, date: String?, en: Boolean) =
        localize(en, "Google привязан", "Google is linked") +
            (name?.let { " · $it" } ?: "") +
            (date?.let { " · ${ReplaceTexts.date(it, en)}" } ?: "")

    fun linkChecking(en: Boolean) =
        localize(en, "Проверяем привязку Google…", "Checking the Google link…")

    fun linkUnknown(en: Boolean) =
        localize(en, "Статус привязки Google сейчас неизвестен.", "The Google link status is unknown right now.")

    fun linkDatePending(en: Boolean) =
        localize(en, "Дата привязки не получена.", "The link date was not received.")

    fun linkRetry(en: Boolean) =
        localize(en, "Проверить снова", "Check again")

    /**
     * return_activating and return_verified share the waiting-for-restart text. Every other
     * reason, including an empty one, gets the in-progress text, so unlike entry this never
     * returns null.
     */
    fun hold(reason: String, en: Boolean) = when (reason) {
        "return_activating", "return_verified" ->
            localize(en,
                "Дневник возвращённого аккаунта загружен и ждёт перезапуска. Прежний дневник открыт только для чтения.",
                "The returned account's diary is loaded and waits for a restart. The earlier diary is read-only.")
        "return_check" ->
            localize(en,
                "Дневник возвращённого аккаунта открыт, но его проверка не завершена. Дневник только для чтения; повторная проверка — в «Аккаунте».",
                "The returned account's diary is open but its check is not complete. The diary is read-only; check again in «Account».")
        else ->
            localize(en,
                "Идёт возврат аккаунта. Дневник открыт только для чтения; новые записи и сбор данных приостановлены.",
                "An account return is in progress. The diary is read-only; new entries and collection are paused.")
    }

    /**
     * Both strings are built by the caller before the choice, so every template is formatted in
     * both languages; true selects English, false Russian.
     */
    private fun localize(en: Boolean, ru: String, eng: String) = if (en) eng else ru
}
