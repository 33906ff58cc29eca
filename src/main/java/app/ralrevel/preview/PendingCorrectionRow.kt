/*
 * Describes a pending correction by key, optional target bytes, millisecond range and reason.
 */
package app.ralrevel.preview

data class PendingCorrectionRow(val key: String, val target: ByteArray?, val start_ms: Long, val end_ms: Long, val reason: String)
