/*
 * Gives read-only positional access to a file through one FileChannel. readAt returns an exact
 * byte range, and region streams a bounded range. Both read at explicit offsets, so neither moves
 * the channel's own position.
 */
package app.ralrevel.preview

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class ArchiveFile(val path: File) : AutoCloseable {
    private val raf = RandomAccessFile(path, "r")
    val channel: FileChannel = raf.channel
    val length: Long get() = raf.length()
    fun readAt(at: Long, count: Int): ByteArray {
        // Rejects a negative offset or a range ending past the file, e.g. at 90 with count 20 on a
        // 100-byte file.
        if (at < 0 || at + count > length) throw BackupFault("zip_structure")
        val buffer = ByteBuffer.allocate(count)
        var offset = at
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, offset)
            if (read < 0) throw BackupFault("zip_structure")
            offset += read
        }
        return buffer.array()
    }
    fun region(at: Long, length: Long): InputStream = object : InputStream() {
        var pos = at
        var left = length
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            val read = channel.read(ByteBuffer.wrap(b, off, minOf(len.toLong(), left).toInt()), pos)
            // A read of zero or less before the region is used up means the file ended inside the
            // region.
            if (read <= 0) throw BackupFault("zip_truncated")
            pos += read
            left -= read
            return read
        }
    }
    override fun close() { raf.close() }
}
