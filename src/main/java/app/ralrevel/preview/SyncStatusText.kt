/*
 * Pure helpers for sync that judge whether a refusal is final, build the Russian status lines, and
 * decide whether to take the device's local zone.
 */
package app.ralrevel.preview

/**
 * Because && binds tighter than ||, 400 and 413 count for any code, while 409 counts only with
 * memory_missing; (409, "other") gives false.
 */
internal fun definitiveRefusal(status: Int, code: String): Boolean =
    status in setOf(400, 413) || status == 409 && code == "memory_missing"

internal fun syncStatusLine(missingFiles: Long, inFlight: Long, waiting: Long, attention: Long): String {
    // Missing files outrank pending sends: missingFiles 2 with waiting 5 shows only the photo
    // count.
    val base = when {
        missingFiles > 0 -> "Фотографии догружаются: $missingFiles"
        inFlight + waiting > 0 -> "Отправка: осталось ${inFlight + waiting} · полная офлайн-копия"
        else -> "Готово · полная офлайн-копия"
    }
    return if (attention > 0) "$base · требует решения: $attention" else base
}

internal fun interruptedStatusLine(code: String?): String {
    // Keeps letters, digits and underscores up to 64 chars, so "net-err 5" becomes "neterr5"; a
    // null or fully filtered code adds no suffix.
    val safe = code
        ?.filter { it.isLetterOrDigit() || it == '_' }
        ?.take(64)
    val suffix = if (safe.isNullOrEmpty()) "" else " · ошибка: $safe"
    return "Синхронизация прервана · локальные записи сохранены$suffix"
}

/**
 * True only for mode "new" at settings revision 0 with no zone patch, when the effective zone
 * (null included) differs from the local one.
 */
internal fun adoptsLocalZone(
    mode: String,
    settingsRev: Long,
    zonePatchExists: Boolean,
    effectiveZone: String?,
    localZone: String,
): Boolean =
    mode == "new" &&
        settingsRev == 0L &&
        !zonePatchExists &&
        effectiveZone != localZone
