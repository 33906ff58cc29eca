/*
 * Mirrors one source_ref row, linking an outbox seq to an id and generation.
 */
package app.ralrevel.preview

internal data class SourceRef(val seq: Long, val id: ByteArray, val generation: Long)
