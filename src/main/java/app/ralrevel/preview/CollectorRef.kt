/*
 * Holds one link between an outbox sequence and an item generation.
 */
package app.ralrevel.preview

data class CollectorRef(val seq: Long, val id: ByteArray, val generation: Long)
