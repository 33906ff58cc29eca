/*
 * Holds received and verified counts for a file id, compared by array reference.
 */
package app.ralrevel.preview

data class FileProgress(val id: ByteArray, val received: Long, val verified: Int)
