/*
 * A flat record of one clarification row; carried_id and carried_rev are its only nullable fields.
 */
package app.ralrevel.preview

data class ReportClarificationRow(
    val id: ByteArray, val rev: Long, val report: ByteArray, val source: ByteArray, val slide: ByteArray,
    val anchor: String, val context_title: ByteArray, val context_text: ByteArray,
    val context_excerpt: Int, val judgment: String, val text: ByteArray,
    val carried_id: ByteArray?, val carried_rev: Long?,
)
