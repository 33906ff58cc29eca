/*
 * Builds the Russian or English text shown around a diary replacement: formatted moments and
 * timestamps, byte sizes, the confirmation paragraphs, and messages for error codes and hold
 * reasons. Most functions take an en flag that ends in the private localize, which returns the
 * English variant when the flag is true and the Russian one otherwise. Timestamps pass through
 * moment, so every formatted time uses the device's current default zone and the medium localized
 * style. The object keeps no state, so calls can come in any order. Codes and reasons that error
 * or hold do not match go to restoreError or ReturnTexts.hold.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Русские и английские тексты замены дневника.
 */
object ReplaceTexts {

    /**
     * Formats a moment in the zone that is the device default at call time, using the medium
     * localized date-time style in English or Russian. A null moment gives a dash. s and n are
     * passed to Instant.ofEpochSecond as the seconds and the nanosecond adjustment. Values outside
     * Instant's range make that call throw DateTimeException, and only date wraps this function in
     * runCatching.
     */
    fun moment(m: ReplaceMoment?, en: Boolean): String {
        if (m == null) return "—"
        // The zone is read again on every call, so text built before and after a zone change can
        // show the same instant at different clock times.
        val zone = ZoneId.systemDefault()
        val t = Instant.ofEpochSecond(m.s, m.n.toLong()).atZone(zone)
        val pattern = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(if (en) Locale.ENGLISH else Locale.forLanguageTag("ru"))
        return t.format(pattern)
    }

    /**
     * Turns an ISO instant string into the same text moment gives, by rebuilding a ReplaceMoment
     * from the parsed epoch seconds and nanos. A null input gives the dash, and so does any
     * exception from parsing or formatting, so callers never see a throw from here.
     */
    fun date(iso: String?, en: Boolean): String {
        if (iso == null) return "—"
        // runCatching catches failures from Instant.parse and from moment, so text that does not
        // parse and an out-of-range instant both end in the dash fallback below.
        val formatted = runCatching {
            val parsed = Instant.parse(iso)
            moment(ReplaceMoment(parsed.epochSecond, parsed.nano), en)
        }.getOrNull()
            ?: return "—"
        return formatted
    }

    /**
     * Formats a byte count in Russian binary units. At or above 1 GiB (1073741824 bytes) it
     * divides by 1024³ and shows ГиБ, and below that it divides by 1024² and shows МиБ. For
     * example, 1610612736 gives "1.5 ГиБ" and 1000 gives "0.0 МиБ". Locale.ROOT keeps the decimal
     * point a dot whatever the device locale is. Negative input takes the МиБ branch and keeps its
     * minus sign.
     */
    fun bytes(b: Long): String = if (b >= 1024L * 1024 * 1024)
        String.format(Locale.ROOT, "%.1f ГиБ", b / (1024.0 * 1024 * 1024))
    else
        String.format(Locale.ROOT, "%.1f МиБ", b / (1024.0 * 1024))

    /**
     * English version of bytes with the same 1 GiB threshold and divisors, so 536870912 gives
     * "512.0 MiB" and 2147483648 gives "2.0 GiB".
     */
    fun bytesEn(b: Long): String = if (b >= 1024L * 1024 * 1024)
        String.format(Locale.ROOT, "%.1f GiB", b / (1024.0 * 1024 * 1024))
    else
        String.format(Locale.ROOT, "%.1f MiB", b / (1024.0 * 1024))

    /**
     * Chooses the English or Russian unit labels, which keeps sizes consistent with the rest of
     * the localized text.
     */
    fun size(b: Long, en: Boolean): String = if (en) bytesEn(b) else bytes(b)

    /**
     * Fixed paragraph that explains the preparation step: a fresh backup is saved first, writing
     * and collection pause while the diary stays readable, and the step can be cancelled.
     */
    fun prepare(en: Boolean): String = localize(
        en,
        ru = "Сначала телефон сохранит свежую копию текущего дневника " +
            "в выбранное вами место и загрузит выбранную копию на сервер для " +
            "проверки. Пока идёт подготовка, новые записи и сбор данных на " +
            "телефоне приостановлены, дневник можно читать. До вашего " +
            "окончательного подтверждения дневник не меняется; " +
            "подготовку можно отменить.",
        eng = "First the phone saves a fresh copy of the current diary to a " +
            "place you choose and uploads the chosen copy to the server for " +
            "checking. While this is prepared, new entries and data " +
            "collection on the phone are paused; the diary can be read. " +
            "Until your final confirmation the diary does not change; the " +
            "preparation can be cancelled.",
    )

    /**
     * Builds the confirmation dialog as an ordered list of paragraphs, and the list order is the
     * display order. Seven paragraphs are always added. Three more are added when retired is above
     * zero, when unsent is above zero, and when preparations is non-null with a first value above
     * zero, so the list holds 7 to 10 items. c is the cutoff moment used in the Health Connect and
     * screen-time paragraphs, and captured and nowAt are ISO strings formatted through date.
     */
    @Suppress("LongParameterList")
    fun confirmation(
        c: ReplaceMoment,
        captured: String?,
        now: Long,
        nowAt: String?,
        after: Long,
        retired: Long,
        backupName: String?,
        unsent: Long,
        space: Long,
        preparations: Pair<Long, Long>?,
        en: Boolean,
    ): List<String> = buildList {
        // The copy's timestamp goes through date, so a null or unparsable captured value shows a
        // dash and does not fail the dialog.
        add(
            localize(
                en,
                ru = "Заменить дневник копией от ${date(captured, en)}?",
                eng = "Replace the diary with the copy of ${date(captured, en)}?",
            ),
        )
        // The current and resulting entry counts are printed as given. nowAt gives the time of the
        // current count and falls back to a dash the same way.
        add(
            localize(
                en,
                ru = "Сейчас в дневнике $now записей (на ${date(nowAt, en)}). " +
                    "После замены в нём будут записи из копии: $after.",
                eng = "The diary now holds $now entries (as of ${date(nowAt, en)}). " +
                    "After the replacement it will hold the copy's entries: $after.",
            ),
        )
        // Zero or negative retired leaves out the paragraph about entries being marked deleted. A
        // null backupName shows a dash inside the quotes.
        if (retired > 0L) {
            add(
                localize(
                    en,
                    ru = "$retired текущих записей, которых нет в копии, будут помечены " +
                        "удалёнными. Их прежние версии останутся в истории и в " +
                        "сохранённой копии «${backupName ?: "—"}».",
                    eng = "$retired current entries that are not in the copy will be " +
                        "marked deleted. Their earlier versions stay in the history " +
                        "and in the saved copy «${backupName ?: "—"}».",
                ),
            )
        }
        // Health Connect records that start before c and are missing from the copy are described
        // as dropped, so c must be the same moment the replacement uses as its boundary.
        add(
            localize(
                en,
                ru = "Записи Health Connect, начавшиеся до ${moment(c, en)}, " +
                    "которых нет в копии, в новый дневник не попадут.",
                eng = "Health Connect records that started before ${moment(c, en)} " +
                    "and are not in the copy will not be in the new diary.",
            ),
        )
        // moment is called twice with the same c and zone, so both mentions in the sentence show
        // the same text.
        add(
            localize(
                en,
                ru = "Экранное время учитывается с ${moment(c, en)}. Приложение, " +
                    "открытое в этот момент, будет учтено с ${moment(c, en)}, " +
                    "только если телефон видит, когда оно открылось; иначе время " +
                    "до первого переключения приложений останется неизвестным.",
                eng = "Screen time is counted from ${moment(c, en)}. An app open " +
                    "at that moment is counted from ${moment(c, en)} only if the " +
                    "phone sees when it was opened; otherwise the time until the " +
                    "first app switch stays unknown.",
            ),
        )
        // Only a positive unsent count adds this paragraph. Those changes stay in the earlier
        // local copy.
        if (unsent > 0L) {
            add(
                localize(
                    en,
                    ru = "На телефоне есть неотправленные изменения: $unsent. Они " +
                        "не попадут в новый дневник и сохранятся в прежней копии " +
                        "на телефоне.",
                    eng = "This phone has unsent changes: $unsent. They will not " +
                        "be in the new diary and stay in the earlier copy on the phone.",
                ),
            )
        }
        // Always added, because after any replacement the current Windows app cannot send entries,
        // whatever the counts are.
        add(
            localize(
                en,
                ru = "После замены текущая версия приложения Windows не сможет " +
                    "отправлять записи в дневник. Её очередь сохранится, чтение " +
                    "дневника останется доступным. Возобновление отправки " +
                    "потребует отдельной доработки приложения Windows.",
                eng = "After the replacement the current Windows app version " +
                    "cannot send entries to the diary. Its queue is kept and " +
                    "reading the diary stays available. Resuming sending needs a " +
                    "separate update of the Windows app.",
            ),
        )
        // space is a byte count shown through size. For example, 3221225472 bytes shows "3.0 GiB"
        // in English.
        add(
            localize(
                en,
                ru = "Для новой копии на телефоне нужно ${size(space, en)} свободного " +
                    "места; оно зарезервировано.",
                eng = "The new copy on the phone needs ${size(space, en)} of free " +
                    "space; it is reserved.",
            ),
        )
        // Абзац о подготовках историй показывается, только если они есть.
        val rows = preparations?.takeIf { it.first > 0L }
        // Only the first value of the pair is checked. A pair of (3, 0) still shows the paragraph
        // with fromCopy as 0, while (0, 5) or null shows nothing.
        if (rows != null) {
            // The pair is split by position: first is the unfinished count and second is how many
            // of them were already entries of the copy.
            val (unfinished, fromCopy) = rows
            add(
                localize(
                    en,
                    ru = "Незавершённые подготовки историй из копии: $unfinished, " +
                        "из них уже были записями копии: $fromCopy. Они сохранятся " +
                        "как неактивные записи и не будут продолжены.",
                    eng = "Unfinished story preparations of the copy: $unfinished, " +
                        "of them already entries of the copy: $fromCopy. They are " +
                        "kept as inactive entries and are not continued.",
                ),
            )
        }
        // Always the last paragraph, so the irreversibility warning closes the dialog whatever
        // else is shown.
        add(
            localize(
                en,
                ru = "После подтверждения отменить замену нельзя.",
                eng = "After confirming, the replacement cannot be undone.",
            ),
        )
    }

    /**
     * Single sentence naming the moment from which the copy's day rule applies, formatted through
     * moment in the device's default zone.
     */
    fun epoch(c: ReplaceMoment, en: Boolean): String = localize(
        en,
        ru = "Правило дня из копии действует с ${moment(c, en)}.",
        eng = "The copy's day rule applies from ${moment(c, en)}.",
    )

    /**
     * Maps a result or error code to a message. Branches are tested top to bottom and the first
     * match wins, so exact codes that start with replace_, such as replace_noop, replace_lost and
     * replace_settings_epoch, must stay above the generic replace_ prefix branch, or they would
     * show the plain refusal text. moment and count are used by only a few branches, and a null in
     * either shows a dash. Codes that match no branch go to restoreError with the same flag.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun error(code: String?, moment: ReplaceMoment?, count: Long?, en: Boolean): String {
        return when {
            // A null code gives the generic one-word error. The arguments are positional, Russian
            // first and English second, which matches localize's parameter order.
            code == null -> localize(en, "Ошибка.", "Error.")
            // ReplaceTexts.moment is named in full because the parameter called moment hides the
            // function of the same name inside this method.
            code == "replace_settings_future_rule" -> localize(
                en,
                ru = "Запланированная смена правила дня вступает в силу ${ReplaceTexts.moment(moment, en)}. " +
                    "Отмените подготовку и начните её после этого.",
                eng = "A scheduled change of the day rule takes effect at " +
                    "${ReplaceTexts.moment(moment, en)}. Cancel the preparation and start it after that.",
            )
            // Two codes, one from the server side and one from the local check, share one message
            // about the phone clock being behind the data moment.
            code == "replace_source_after_boundary" || code == "local_source_after_boundary" ->
                localize(
                    en,
                    ru = "Часы телефона отстают от данных (${ReplaceTexts.moment(moment, en)}). " +
                        "Проверьте время и начните подготовку заново.",
                    eng = "The phone's clock is behind the data (${ReplaceTexts.moment(moment, en)}). " +
                        "Check the time and start the preparation again.",
                )
            // count is the number of pending calendar changes. A null count prints a dash in the
            // parentheses.
            code == "local_calendar_pending" -> localize(
                en,
                ru = "Изменения календаря (${count ?: "—"}) ещё не отправлены в дневник или требуют решения. " +
                    "Отмените подготовку, дождитесь синхронизации или разберитесь с " +
                    "изменениями и начните замену заново. Ничего не будет удалено.",
                eng = "Calendar changes (${count ?: "—"}) are not sent to the diary yet or " +
                    "need a decision. Cancel the preparation, wait for the sync or " +
                    "resolve the changes, and start the replacement again. " +
                    "Nothing will be deleted.",
            )
            code == "replace_settings_epoch" -> localize(
                en,
                ru = "Настройки источников этой копии нельзя точно выразить " +
                    "текущим форматом настроек. Дневник и копия не изменены; " +
                    "выберите другую копию или отмените подготовку.",
                eng = "The source settings of this copy cannot be expressed " +
                    "exactly in the current settings format. The diary and the " +
                    "copy are unchanged; choose another copy or cancel the preparation.",
            )
            code == "replace_noop" -> localize(
                en,
                ru = "Копия совпадает с текущим дневником. Ничего не изменено.",
                eng = "The copy equals the current diary. Nothing was changed.",
            )
            // Both codes mean the base changed after preparation, so the user is told to start
            // again and that nothing changed.
            code == "base_changed" || code == "plan_mismatch" -> localize(
                en,
                ru = "Дневник изменился после подготовки (например, записью с компьютера). " +
                    "Ничего не изменено; начните замену заново.",
                eng = "The diary changed after the preparation (for example, an " +
                    "entry from a computer). Nothing was changed; start the " +
                    "replacement again.",
            )
            code == "backup_mismatch" -> localize(
                en,
                ru = "Свежая копия не соответствует текущему дневнику. Создайте " +
                    "её заново («Обновить базу»).",
                eng = "The fresh copy does not match the current diary. Make it " +
                    "again («Refresh the base»).",
            )
            // A backup taken at another diary point and one taken before this preparation both
            // call for a new copy.
            code == "backup_head" || code == "backup_stale" -> localize(
                en,
                ru = "Сохранённая копия сделана в другой точке дневника или до " +
                    "начала этой подготовки. Создайте новую копию.",
                eng = "The saved copy is of another diary point or was saved " +
                    "before this preparation. Make a new copy.",
            )
            code == "backup_is_incoming" -> localize(
                en,
                ru = "Страховочной копией не может быть выбранный для замены файл. " +
                    "Создайте свежую копию текущего дневника.",
                eng = "The file chosen for the replacement cannot be the " +
                    "safety copy. Make a fresh copy of the current diary.",
            )
            // Three backup codes share one message asking for a fresh copy to be saved first.
            code == "backup_missing" || code == "backup_receipt" || code == "backup_context" ->
                localize(
                    en,
                    ru = "Сначала сохраните свежую копию текущего дневника " +
                        "в выбранное место.",
                    eng = "First save a fresh copy of the current diary to a chosen place.",
                )
            code == "replace_immutable_conflict" -> localize(
                en,
                ru = "В копии другая версия сохранённой Истории, сообщения или " +
                    "уточнения под тем же номером. Замена невозможна; дневник " +
                    "и копия не изменены.",
                eng = "The copy holds another version of a saved story, message " +
                    "or clarification under the same number. The replacement is " +
                    "impossible; the diary and the copy are unchanged.",
            )
            // Both codes are shown as a running assistant, story or meal request that must finish.
            code == "replacement_busy" || code == "runtime_active" -> localize(
                en,
                ru = "Сейчас выполняется запрос помощника, Истории или оценки еды. " +
                    "Дождитесь его окончания.",
                eng = "An assistant, story or meal request is running. Wait until it ends.",
            )
            code == "target_empty" -> localize(
                en,
                ru = "Дневник аккаунта пуст — используйте восстановление в пустой дневник.",
                eng = "The account's diary is empty — use the restore into an empty diary.",
            )
            code == "replica_generation" -> localize(
                en,
                ru = "Дневник уже был заменён с другой копии этого телефона; дождитесь " +
                    "загрузки текущего дневника.",
                eng = "The diary was already replaced; wait until the current diary is loaded.",
            )
            code == "replica_not_ready" || code == "replica_files_missing" -> localize(
                en,
                ru = "Дождитесь полной офлайн-копии дневника на телефоне " +
                    "(все фото загружены).",
                eng = "Wait for the full offline copy of the diary on the phone " +
                    "(all photos downloaded).",
            )
            // Any of the three operation codes gives the same busy message.
            code == "restore_active" || code == "export_active" ||
                code == "replace_active" -> localize(
                en,
                ru = "Уже идёт другая операция (восстановление, копия или замена).",
                eng = "Another operation (restore, copy or replacement) is in progress.",
            )
            // Same text as the cancel:after_commit_sent branch below. Once the commit is sent,
            // only the server's answer settles the outcome.
            code == "commit_sent" -> localize(
                en,
                ru = "Подтверждение уже отправлено: исход решает сервер — " +
                    "«Проверить результат».",
                eng = "The confirmation was sent: the server decides — " +
                    "«Check the result».",
            )
            // Prefix match, so any code beginning with cancel:not_saved lands here, whatever
            // follows it.
            code.startsWith("cancel:not_saved") -> localize(
                en,
                ru = "Отмена не сохранена на телефоне (нет места или ошибка записи); " +
                    "на сервер ничего не отправлено. Освободите место и повторите " +
                    "отмену или проверьте состояние.",
                eng = "The cancel was not saved on the phone (no space or a write " +
                    "error); nothing was sent to the server. Free some space and " +
                    "cancel again, or check the state.",
            )
            // The raw code is put into the message so the exact check that failed is visible. The
            // seed_ prefix takes every code that starts with it.
            code == "receipt_missing" || code == "replica_mismatch" ||
                code == "replica_unreadable" || code.startsWith("seed_") ->
                localize(
                    en,
                    ru = "Копия дневника последней замены не прошла проверку " +
                        "($code). Дневник остаётся только для чтения; ничего не удалено.",
                    eng = "The diary copy of the last replacement did not pass the " +
                        "check ($code). The diary stays read-only; nothing was deleted.",
                )
            // Exact match that is kept apart from the cancel:not_saved prefix above, because it
            // does not start with that prefix.
            code == "cancel:after_commit_sent" -> localize(
                en,
                ru = "Подтверждение уже отправлено: исход решает сервер — " +
                    "«Проверить результат».",
                eng = "The confirmation was sent: the server decides — " +
                    "«Check the result».",
            )
            // Prefix match for every cancel_too_late variant.
            code.startsWith("cancel_too_late") -> localize(
                en,
                ru = "Слишком поздно: дневник уже заменён.",
                eng = "Too late: the diary is already replaced.",
            )
            // The operation's outcome is unknown to the server, so the text offers checking again
            // or cancelling with the same number.
            code == "replace_lost" -> localize(
                en,
                ru = "Сервер не знает эту операцию; её исход не подтверждён. " +
                    "Проверьте позже или отмените её тем же номером.",
                eng = "The server does not know this operation; its outcome is not " +
                    "confirmed. Check later or cancel it with the same number.",
            )
            code == "replace_record_mismatch" -> localize(
                en,
                ru = "Записи операции на телефоне не совпадают с ответом сервера. " +
                    "Ничего не записано; операция остановлена.",
                eng = "The operation's records on the phone do not match the " +
                    "server's answer. Nothing was written; the operation is stopped.",
            )
            // A saved cancel that cannot be read blocks continuing until the operation is
            // cancelled or checked.
            code == "cancel_intent_unreadable" -> localize(
                en,
                ru = "Сохранённая отмена этой операции не читается. Продолжение " +
                    "заблокировано: отмените операцию тем же номером или проверьте " +
                    "её состояние.",
                eng = "The saved cancel of this operation cannot be read. " +
                    "Continuing is blocked: cancel the operation with the same " +
                    "number or check its state.",
            )
            // Без недостающего объёма место уже освобождено из резерва.
            code.startsWith("hydrating:space") && (count ?: 0L) <= 0L -> localize(
                en,
                ru = "Место для продолжения освобождено из резерва этой замены. " +
                    "Нажмите «Продолжить сборку»; ничего не удалено.",
                eng = "The space to go on was freed from this replacement's " +
                    "reserve. Tap «Continue building»; nothing was deleted.",
            )
            // The plain space code with a null count shows a size of 0 bytes, which is "0.0 MiB"
            // in English, since the freed-space branch above only matches the hydrating prefix.
            code.startsWith("hydrating:space") || code == "space" -> localize(
                en,
                ru = "Недостаточно места на телефоне: нужно ещё " +
                    "${size(count ?: 0L, en)}. Ничего не удалено.",
                eng = "Not enough space on the phone: ${size(count ?: 0L, en)} " +
                    "more is needed. Nothing was deleted.",
            )
            // Covers both the prefixed hold form and the bare code with one message.
            code.startsWith("hold:writer_observed") || code == "writer_observed" -> localize(
                en,
                ru = "Сервер сообщил новое состояние дневника; телефон проверит " +
                    "исход этой операции.",
                eng = "The server reported a new diary state; the phone checks " +
                    "this operation's outcome.",
            )
            // Prefix match: any code starting with context_changed means the request was not sent.
            code.startsWith("context_changed") -> localize(
                en,
                ru = "Аккаунт, режим дневника или данные телефона изменились; " +
                    "запрос не отправлен.",
                eng = "The account, the diary mode or the phone's data changed; " +
                    "the request was not sent.",
            )
            code == "device_revoked" -> localize(
                en,
                ru = "Телефон отключён от аккаунта.",
                eng = "This phone is disconnected from the account.",
            )
            // Four transport and authorisation codes share one no-connection message that also
            // states the diary is read-only.
            code in setOf("network_error", "server_error", "unauthorized", "settlement_unavailable") -> localize(
                en,
                ru = "Нет связи с сервером — повторите позже. Дневник открыт " +
                    "только для чтения.",
                eng = "No connection to the server — try again later. The diary is read-only.",
            )
            // Catch-all for server refusals by prefix. It sits after every exact replace_ and
            // preparation code, so only codes not matched above reach this generic text.
            code.startsWith("typed:") ||
                code.startsWith("semantic:") || code.startsWith("native:") ||
                code.startsWith("replace_") || code.startsWith("verify_") ||
                code.startsWith("preparation") -> localize(
                en,
                ru = "Сервер отклонил копию; дневник не изменён.",
                eng = "The server refused the copy; the diary is unchanged.",
            )
            else -> restoreError(code, en)
        }
    }

    /**
     * Maps a hold reason to its read-only banner text. Reasons starting with return_ go to
     * ReturnTexts.hold before anything else. The two exact replacement_ reasons are tested before
     * the replacement_ prefix, so they keep their own text about building or restarting. Any
     * reason that matches nothing gets the generic message about unfinished replacement records.
     */
    @Suppress("LongMethod")
    fun hold(reason: String, en: Boolean): String = when {
        // Checked first, so no later branch here can take a return_ reason.
        reason.startsWith("return_") -> ReturnTexts.hold(reason, en)
        // Activating and committed share one text: the new diary is being built or waits for a
        // restart, and the old one is readable.
        reason == "replacement_activating" || reason == "replacement_committed" ->
            localize(
                en,
                ru = "Новый дневник собирается или ждёт перезапуска. Прежний " +
                    "дневник открыт только для чтения.",
                eng = "The new diary is being built or waits for a restart. " +
                    "The earlier diary is read-only.",
            )
        // Every other replacement_ reason falls here and gets the general in-progress text.
        reason.startsWith("replacement_") -> localize(
            en,
            ru = "Идёт замена дневника. Дневник открыт только для чтения; новые " +
                "записи и сбор данных приостановлены.",
            eng = "A diary replacement is in progress. The diary is read-only; " +
                "new entries and collection are paused.",
        )
        reason == "writer_observed" -> localize(
            en,
            ru = "Сервер сообщил новое состояние дневника. Пока исход замены " +
                "не подтверждён, дневник открыт только для чтения.",
            eng = "The server reported a new diary state. Until the " +
                "replacement's outcome is confirmed, the diary is read-only.",
        )
        reason == "link_unreadable" -> localize(
            en,
            ru = "Запись подключения телефона не читается; дневник открыт " +
                "только для чтения.",
            eng = "The phone's connection record cannot be read; the diary is read-only.",
        )
        reason == "pointer_unreadable" -> localize(
            en,
            ru = "Указатель активной копии дневника не читается; дневник " +
                "открыт только для чтения.",
            eng = "The pointer to the active diary copy cannot be read; the " +
                "diary is read-only.",
        )
        // Unlike pointer_unreadable, this reason tells the user to check the copy so the choice of
        // active copy can be restored.
        reason == "pointer_missing" -> localize(
            en,
            ru = "Указатель активной копии дневника пропал после замены; " +
                "дневник открыт только для чтения. Проверьте копию, чтобы " +
                "восстановить выбор.",
            eng = "The pointer to the active diary copy is gone after a " +
                "replacement; the diary is read-only. Check the copy to restore the choice.",
        )
        reason == "pointer_mismatch" -> localize(
            en,
            ru = "Указатель активной копии не совпадает с последней заменой; " +
                "дневник открыт только для чтения.",
            eng = "The pointer to the active copy differs from the last " +
                "replacement; the diary is read-only.",
        )
        reason == "initializing" -> localize(
            en,
            ru = "Проверка состояния дневника…",
            eng = "Checking the diary's state…",
        )
        reason == "replica_switched" -> localize(
            en,
            ru = "Активная копия дневника изменилась — перезапустите приложение. " +
                "До этого дневник открыт только для чтения.",
            eng = "The active diary copy changed — restart the app. Until then " +
                "the diary is read-only.",
        )
        // Two reasons share the message that the opened copy is not confirmed by the last
        // replacement.
        reason == "replica_unconfirmed" || reason == "receipt_unreadable" -> localize(
            en,
            ru = "Открытая копия дневника не подтверждена последней заменой; " +
                "дневник открыт только для чтения.",
            eng = "The opened diary copy is not confirmed by the last " +
                "replacement; the diary is read-only.",
        )
        // The diary is local only after account deletion, so new entries reach no copy.
        reason == "account_deleted" -> localize(
            en,
            ru = "Аккаунт удалён · дневник ведётся только на этом телефоне. " +
                "Новые записи сохраняются только здесь и не попадут ни в одну копию.",
            eng = "Account deleted · the diary is kept on this phone only. New " +
                "entries are saved here only and are not included in any copy.",
        )
        reason == "deletion_pending" -> localize(
            en,
            ru = "Идёт удаление аккаунта: пока результат не подтверждён, новые " +
                "записи и сбор приостановлены; черновики сохраняются.",
            eng = "An account deletion is in progress: until its result is " +
                "confirmed, new entries and collection are paused; drafts are kept.",
        )
        else -> localize(
            en,
            ru = "На телефоне есть незавершённые записи замены дневника; " +
                "дневник открыт только для чтения.",
            eng = "The phone holds unfinished diary replacement records; the diary is read-only.",
        )
    }

    /**
     * Describes what stays in the earlier local copy. For example, unsent 2 and drafts 0 shows
     * both numbers, while unsent 2 and drafts −1 switches to the sentence without numbers.
     */
    fun kept(unsent: Long, drafts: Long, en: Boolean): String = when {
        // Числа показываются, только если оба не отрицательны.
        unsent >= 0 && drafts >= 0 -> localize(
            en,
            ru = "Прежняя копия на телефоне: $unsent неотправленных изменений, " +
                "$drafts черновиков — сохранены, в новый дневник не отправляются.",
            eng = "Earlier copy on the phone: $unsent unsent changes, " +
                "$drafts drafts — kept, not sent to the new diary.",
        )
        else -> localize(
            en,
            ru = "Прежняя копия на телефоне сохранена; её неотправленные " +
                "изменения и черновики в новый дневник не отправляются.",
            eng = "The earlier copy on the phone is kept; its unsent changes " +
                "and drafts are not sent to the new diary.",
        )
    }

    /**
     * Returns eng when en is true and ru otherwise, which is the single place where the language
     * is chosen for every message built here.
     */
    private fun localize(en: Boolean, ru: String, eng: String) = if (en) eng else ru
}
