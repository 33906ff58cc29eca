/*
 * An immutable value that holds a kind, the raw bytes involved and a reason string.
 */
package app.ralrevel.preview

data class SourceIssue(val kind: String, val raw: ByteArray, val reason: String)
