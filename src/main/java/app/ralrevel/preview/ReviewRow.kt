package app.ralrevel.preview

/** Строка дневного разбора: идентификатор, ревизия, день, настроение, черновик и ревизия источника. */
data class ReviewRow(
    val id: ByteArray,
    val rev: Long,
    val day: String,
    val mood: String?,
    val draft: ByteArray?,
    val source_revision: Long?)
