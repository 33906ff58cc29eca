/*
 * Immutable sleep record keyed by a byte-array id and revision, with optional stages.
 */
package app.ralrevel.preview

data class CoreSleep(val id: ByteArray, val rev: Long, val fields: Long, val stages: Long?)
