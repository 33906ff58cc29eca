/*
 * Exception whose message is its fault code, optionally flagged as resumable.
 */
package app.ralrevel.preview

class BackupFault(val code: String, val resumable: Boolean = false) : Exception(code)
