/*
 * Wraps an input stream and throws BackupFault "response_limit" once the running total of bytes
 * read passes max.
 */
package app.ralrevel.preview

import java.io.InputStream

internal class BoundedRead(
  private val inner: InputStream,
  private val max: Long,
) : InputStream() {
  private var total = 0L

  override fun read(): Int {
    val bs = ByteArray(1)
    if (read(bs, 0, 1) < 0) return -1
    // Masks the signed byte into 0 to 255, so -1 still means only end of stream.
    return bs[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val read = inner.read(b, off, len)
    if (read > 0) {
      total += read.toLong()
      if (total > max) throw BackupFault("response_limit")
    }
    return read
  }
}
