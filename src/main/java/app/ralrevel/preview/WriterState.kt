/*
 * Groups four writer fields; data-class equality compares the epoch array by reference.
 */
package app.ralrevel.preview

data class WriterState(
    val singleton: Int,
    val epoch: ByteArray,
    val next_seq: Long,
    val ack: Long,
)
