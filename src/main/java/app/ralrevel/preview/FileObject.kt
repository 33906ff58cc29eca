/*
 * Describes a file revision; data-class equality compares its ByteArray fields by reference.
 */
package app.ralrevel.preview

data class FileObject(val id: ByteArray, val rev: Long, val sha: String, val bytes: Long, val media_type: String, val storage_key: ByteArray, val legacy_name: ByteArray?)
