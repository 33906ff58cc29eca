package app.ralrevel.preview

/**
 * Итог локальной проверки.
 *
 * [structure] — строки проверки структуры.
 */
data class LocalCheckReport(
    val structure: List<String>,
    val structureOk: Boolean,
    val references: Int,
    val files: Int,
    val filesMore: Boolean,
    val missing: Int,
    val wrongSize: Int,
    val hashed: Int,
    val hashedBytes: Long,
    val wrongHash: Int,
    val waiting: Long,
    val attention: Long,
    val hydrated: Boolean,
    val notLoaded: Long,
) {
    /** Структура в порядке, и нет ссылок, пропавших файлов, неверных размеров и хэшей. */
    val clean: Boolean
        get() = structureOk && references == 0 && missing == 0 &&
            wrongSize == 0 && wrongHash == 0
}
