package app.ralrevel.preview

/**
 * The accepted report-clarification thread as this device must hold it after reconciliation.
 *
 * A thread carries the context it was created with: [report], [source], [slide], the [anchor]
 * class, the [context_title] card and the source [context_text] with its [context_excerpt] flag,
 * plus the [judgment] class and the typed [text]. [carried_id] and [carried_rev] link the thread to
 * the child answer it carried, if any. [mask] records which fields the app may seal.
 */
data class DesiredReportClarificationRow(
    /** thread id. */
    val id: ByteArray,
    /** the coordinate revision. */
    val rev: Long,
    /** parent report id the thread was authored against. */
    val report: ByteArray,
    /** source id the thread refers to. */
    val source: ByteArray,
    /** visible slide the thread refers to. */
    val slide: ByteArray,
    /** anchor class. */
    val anchor: String,
    /** context-card title. */
    val context_title: ByteArray,
    /** source context the turn was authored against. Display only. */
    val context_text: ByteArray,
    /** flag telling whether [context_text] is an excerpt of the source. */
    val context_excerpt: Int,
    /** judgment class. */
    val judgment: String,
    /** typed request text. */
    val text: ByteArray,
    /** child answer carried as context, or null. */
    val carried_id: ByteArray?,
    /** revision of the carried child answer, or null. */
    val carried_rev: Long?,
    /** which fields the app may seal. */
    val mask: Long,
)
