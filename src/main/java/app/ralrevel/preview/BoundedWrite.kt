/*
 * Counts bytes before handing them to the wrapped stream and throws BackupFault "manifest_limit"
 * once the count passes max.
 */
package app.ralrevel.preview

import java.io.OutputStream

class BoundedWrite(
  private val inner: OutputStream,
  private val max: Long,
) : OutputStream() {
  var written = 0L
    private set

  override fun write(b: Int) {
    written += 1L
    if (written > max) throw BackupFault("manifest_limit")
    inner.write(b)
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    // The count rises before the write, so an oversized call writes nothing, yet written stays
    // above max.
    written += len.toLong()
    if (written > max) throw BackupFault("manifest_limit")
    inner.write(b, off, len)
  }

  override fun flush() {
    inner.flush()
  }
}
