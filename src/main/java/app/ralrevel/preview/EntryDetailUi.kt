package app.ralrevel.preview

// Text helpers for the entry detail screen: they map entry status codes, action error codes and
// visibility states to the user-facing text, in English or Russian.
fun statusText(status: String, english: Boolean, localOnly: Boolean = false): String = when (status) {
    "hidden" -> if (english) "Hidden by author · archive" else "Скрыто автором · архив"
    "deleted" -> if (english) "Deleted by source · archive" else "Удалено источником · архив"
    "source-review" -> if (english) "Source update needs review · local and author data are kept"
                       else "Обновление источника требует сверки · локальные и авторские данные сохранены"
    "threshold" -> if (english) "Below the display threshold · all apps and comments are in the details"
                   else "Ниже порога показа · все приложения и комментарии доступны в подробностях"
    "conflict" -> if (english) "Conflict: server and your versions are kept" else "Конфликт: серверная и ваша версии сохранены"
    "retired" -> if (english) "Entry needs correction" else "Запись требует исправления"
    "correction" -> if (english) "Totals need reconciliation after a late correction" else "Итоги требуют сверки после поздней поправки"
    else -> if (localOnly) (if (english) "On this phone only" else "Только на этом телефоне")
            else (if (english) "Saved locally · waiting to be sent" else "Сохранено локально · ожидает отправки")
}

/**
 * An entry with originalOf set is never hideable, even a note or session; other kinds qualify only
 * when core is present.
 */
fun hideable(e: DayEntry): Boolean =
    (e.kind == "note" || e.kind == "session" || e.core != null) && e.originalOf == null

/**
 * Wider than hideable: author entries and entries with originalOf set can still take comments.
 */
fun commentable(e: DayEntry): Boolean =
    e.kind == "note" || e.kind == "session" || e.kind == "author" || e.core != null

/**
 * Unknown non-empty codes are returned unchanged, whatever the language flag.
 */
fun actionError(message: String?, english: Boolean): String = when (message) {
    "comment_too_large" -> if (english) "The comment is longer than one record portion (64 KB): shorten or split it"
                           else "Комментарий длиннее одной порции записи (64 КБ): сократите или разделите его"
    "comment_empty" -> if (english) "The comment is empty" else "Комментарий пуст"
    "target_missing" -> if (english) "The entry is not saved on this phone yet" else "Запись ещё не сохранена на телефоне"
    "unsupported_target" -> if (english) "This entry cannot be changed here" else "Эту запись нельзя изменить здесь"
    // A missing or empty message falls back to the generic text, so the user never sees a blank
    // error.
    null, "" -> if (english) "Not saved" else "Не сохранено"
    else -> message
}

/**
 * Only conflict and retired get their own text; any other status, null included, reads as saved,
 * worded by localOnly.
 */
private fun visibilityStatusText(status: String?, english: Boolean, localOnly: Boolean = false): String = when (status) {
    "conflict" -> if (english) "Visibility: another version was saved meanwhile · repeat the action to apply yours"
                  else "Видимость: тем временем сохранена другая версия · повторите действие, чтобы применить вашу"
    "retired" -> if (english) "Visibility change was refused · repeat the action"
                 else "Изменение видимости отклонено · повторите действие"
    else -> if (localOnly) (if (english) "Visibility saved on this phone only" else "Видимость сохранена только на этом телефоне")
            else (if (english) "Visibility saved locally · waiting to be sent" else "Видимость сохранена локально · ожидает отправки")
}
