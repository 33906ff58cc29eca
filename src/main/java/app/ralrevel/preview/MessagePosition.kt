/*
 * Orders a message by millis, order and id; equality compares id by reference.
 */
package app.ralrevel.preview

data class MessagePosition(
    val millis: Long,
    val order: Long,
    val id: ByteArray,
)
