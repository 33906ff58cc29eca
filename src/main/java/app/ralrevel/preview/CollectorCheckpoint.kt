package app.ralrevel.preview

/** Контрольная точка коллектора. */
data class CollectorCheckpoint(
    val name: String,
    val mode: String,
    val token: String?,
    val page: String?,
    val start_ms: Long,
    val end_ms: Long,
    val watermark: Long,
    val status: String,
    val boot: Int,
)
