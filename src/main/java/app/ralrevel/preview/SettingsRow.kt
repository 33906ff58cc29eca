package app.ralrevel.preview

/**
 * One row of `journal_settings`, keyed by (`id`, `rev`).
 */
data class SettingsRow(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray?,
    val group_similar: Int?,
    val rollover: Int?,
    val threshold: Int?,
    val source_mode: String,
    val source_raw: ByteArray?,
    val calendar_mode: ByteArray?,
    val calendar_raw: ByteArray?,
    val names_raw: ByteArray?,
    val preferences_raw: ByteArray?,
    val appearance: ByteArray?,
    val theme: ByteArray?,
    val language: ByteArray?,
    val effective_language: ByteArray?,
    val zone: ByteArray?,
    val rule: Int,
    val effective_s: Long?,
    val effective_n: Int?,
    val hydration_bytes: Long,
    val authored_s: Long?,
    val authored_n: Int?,
)
