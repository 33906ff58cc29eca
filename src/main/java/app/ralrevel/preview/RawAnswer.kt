/*
 * Pairs an integer status with the raw bytes of one answer.
 */
package app.ralrevel.preview

class RawAnswer(val status: Int, val bytes: ByteArray)
