package app.ralrevel.preview

import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.CRC32

/// Computes SHA-256 while the stream is consumed and checks the entry's declared size and CRC at its end.
class CheckedEntry(private val inner: InputStream, private val entry: ZipEntryInfo) : InputStream() {
    private var total = 0L
    private val crc = CRC32()
    private val sha = MessageDigest.getInstance("SHA-256")
    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val r = inner.read(b, off, len)
        if (r <= 0) {
            // At end of stream the byte count and CRC must both match the entry's declared values,
            // so a truncated or altered entry throws instead of ending normally.
            if (total != entry.size || crc.value != entry.crc) throw BackupFault("entry_crc")
            return -1
        }
        // The size is checked before the CRC and hash are updated, so an overlong entry fails as
        // soon as it passes the declared size.
        total += r; if (total > entry.size) throw BackupFault("entry_size")
        crc.update(b, off, r); sha.update(b, off, r)
        return r
    }
    fun finish(): String {
        // Drain any unread tail.
        val buf = ByteArray(65_536)
        // Reading to the end runs the size and CRC check, so finish throws on a bad entry even if
        // the caller stopped early.
        while (read(buf) >= 0) Unit
        return sha.digest().hexOf()
    }
    override fun close() = inner.close()
}
