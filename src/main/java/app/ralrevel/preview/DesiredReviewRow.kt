package app.ralrevel.preview

/**
 * The accepted review ledger as this device must hold it after reconciliation.
 *
 * [mood] is the optional mood score, stored as text. A review may exist with a mood but no
 * long-form draft. The [draft] is the user's long-form review and [source_revision] is the journal
 * revision it was based on.
 */
data class DesiredReviewRow(
    /** local row id. */
    val id: ByteArray,
    /** the coordinate revision. */
    val rev: Long,
    /** the review's date, `"YYYY-MM-DD"`. */
    val day: String,
    /** optional mood score, stored as text. */
    val mood: String?,
    /** long-form review text, or null. */
    val draft: ByteArray?,
    /** the journal revision the draft was based on, or null. */
    val source_revision: Long?,
)
