package app.ralrevel.preview

/** The text for a code refused while a copy is read, checked or restored; other codes are shown as they are. */
fun restoreError(code: String?, en: Boolean): String {
    fun t(ru: String, eng: String) = if (en) eng else ru
    return when (code) {
        null -> t("Ошибка.", "Error.")
        "check_too_large", "archive_limit" -> t("Копия слишком велика.", "The copy is too large.")
        "restore_space", "check_space" -> t("Недостаточно места на телефоне.", "Not enough space on the phone.")
        "source_unreadable" -> t("Файл копии не читается.", "The copy file cannot be read.")
        "source_changed", "staging_changed" -> t("Файл копии изменился во время проверки.", "The copy file changed while it was checked.")
        "restore_active", "restore_busy" -> t("Уже идёт другое восстановление.", "Another restore is already running.")
        "disk_error" -> t("Телефон не смог записать данные.", "The phone could not write the data.")
        else -> t("Копия не прошла проверку: $code.", "The copy failed the check: $code.")
    }
}
