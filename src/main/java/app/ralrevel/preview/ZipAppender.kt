/*
 * Builds a ZIP archive one entry at a time, so an interrupted run can be resumed. write streams a
 * local header and the data to the archive file, then returns a ZipPending. commit appends that
 * entry's central directory record to a separate directory file and advances offset, count and
 * unpacked. finish copies the directory onto the end of the archive and adds the end records. open
 * reopens both files at saved lengths and cuts off any uncommitted tail, so each write must be
 * committed before the next write, and finish comes last.
 */
package app.ralrevel.preview

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import kotlin.text.Charsets

class ZipAppender private constructor(
    private val file: RandomAccessFile,
    private val directory: RandomAccessFile,
    stamp: Long,
    offset: Long,
    count: Int,
    unpacked: Long,
) : AutoCloseable {
    /**
     * End of the last committed entry; the next local header, or the central directory at finish,
     * starts here.
     */
    var offset: Long = offset
        private set
    var count: Int = count
        private set
    /**
     * Size of the committed central directory records; save it with offset and count so open can
     * restore the same state.
     */
    val directoryLength: Long
        get() = directory.length()

    /**
     * Running total of the uncompressed sizes of committed entries.
     */
    var unpacked: Long = unpacked
        private set

    /**
     * DOS time and date, computed once in init from stamp and shared by every entry's local and
     * central header.
     */
    private val time: Int
    private val date: Int

    /**
     * Writes one entry at offset and returns it uncommitted; calling write again without commit
     * overwrites it, because the file is first cut back to offset.
     */
    fun write(
        name: String,
        source: InputStream,
        deflate: Boolean,
        maxBytes: Long,
        cancelled: () -> Boolean = { false },
        onChunk: ((Long) -> Unit)? = null,
    ): ZipPending {
        val bytes = name.toByteArray(Charsets.UTF_8)
        file.setLength(offset)
        file.seek(offset)
        // Local file header; CRC and sizes are patched in once the data is written.
        le(30 + bytes.size).apply {
            putInt(0x04034b50)
            putShort(20)
            // Bit 11 of the general-purpose flags marks the name as UTF-8, matching the encoding
            // used above.
            putShort(0x0800)
            putShort((if (deflate) ZipEntry.DEFLATED else ZipEntry.STORED).toShort())
            putShort(time.toShort())
            putShort(date.toShort())
            putInt(0)
            putInt(0)
            putInt(0)
            putShort(bytes.size.toShort())
            putShort(0)
            put(bytes)
        }.array().also(file::write)

        val dataStart = file.filePointer
        val sha = MessageDigest.getInstance("SHA-256")
        val crc = CRC32()
        var size = 0L
        val data = ByteArray(64 * 1024)
        // Level 6 with nowrap produces raw deflate data without a zlib header, which is the form
        // ZIP stores.
        val deflater = if (deflate) Deflater(6, true) else null
        val packed = ByteArray(64 * 1024)
        try {
            while (true) {
                if (cancelled()) {
                    throw CancellationException("cancelled")
                }
                val read = source.read(data)
                if (read < 0) {
                    break
                }
                // A zero-byte read is retried; only a negative count ends the stream.
                if (read == 0) {
                    continue
                }
                size += read
                // The limit applies to uncompressed bytes, and the check runs before the chunk is
                // written; any earlier chunks already on disk are cut off by the next write or
                // open.
                if (size > maxBytes) {
                    throw BackupFault("object_limit")
                }
                crc.update(data, 0, read)
                sha.update(data, 0, read)
                if (deflater == null) {
                    sink.write(data, 0, read)
                } else {
                    deflater.setInput(data, 0, read)
                    // Drains output until the deflater asks for input again, so the next setInput
                    // does not replace unconsumed data.
                    while (!deflater.needsInput()) {
                        val wrote = deflater.deflate(packed)
                        if (wrote > 0) {
                            sink.write(packed, 0, wrote)
                        }
                    }
                }
                onChunk?.invoke(size)
            }
            // Flushes the deflater's remaining buffered output and the end of the stream after the
            // source is exhausted.
            deflater?.finish()
            while (deflater != null && !deflater.finished()) {
                val wrote = deflater.deflate(packed)
                if (wrote > 0) {
                    sink.write(packed, 0, wrote)
                }
            }
        } finally {
            // Frees the deflater's native memory on success, cancellation or failure.
            deflater?.end()
        }

        val dataEnd = file.filePointer
        val packedSize = dataEnd - dataStart
        // The local header has only 32-bit size fields and no ZIP64 extra, so entries reaching the
        // 0xFFFFFFFF marker value are rejected.
        if (packedSize >= 0xFFFF_FFFFL || size >= 0xFFFF_FFFFL) {
            throw BackupFault("object_limit")
        }
        // CRC and sizes sit 14 bytes into the local header.
        file.seek(offset + 14)
        le(12).apply {
            putInt(crc.value.toInt())
            putInt(packedSize.toInt())
            putInt(size.toInt())
        }.array().also(file::write)
        // Moves back past the patched header and syncs, so the data is on disk before a ZipPending
        // can be committed.
        file.seek(dataEnd)
        file.fd.sync()
        // end is the offset after this entry's data, and commit makes it the new offset; the
        // digest covers the uncompressed bytes.
        return ZipPending(
            ZipEntryInfo(
                name = name,
                method = if (deflate) ZipEntry.DEFLATED else ZipEntry.STORED,
                crc = crc.value,
                compressedSize = packedSize,
                size = size,
                offset = offset,
            ),
            hexOf(sha.digest()),
            dataEnd,
        )
    }

    /**
     * Only the pending from the latest write matches offset; committing it twice, or committing a
     * stale one, fails the check because offset has already moved.
     */
    fun commit(p: ZipPending) {
        check(p.entry.offset == offset) { "Out-of-order commit" }
        // The directory is synced before the counters move, so a saved offset never points past a
        // record that is not yet durable.
        directory.seek(directory.length())
        directory.write(central(p.entry, time, date))
        directory.fd.sync()
        offset = p.end
        count += 1
        unpacked += p.entry.size
    }

    /**
     * Drops any uncommitted entry, appends the directory at offset, then writes the end records;
     * returns the final archive length.
     */
    fun finish(): Long {
        file.setLength(offset)
        file.seek(offset)
        directory.seek(0)
        val data = ByteArray(64 * 1024)
        while (true) {
            val read = directory.read(data)
            if (read < 0) {
                break
            }
            file.write(data, 0, read)
        }
        val end = offset
        val central = directory.length()
        // ZIP64 end record and locator when the classic fields would overflow.
        if (count >= 0xFFFF || end >= 0xFFFF_FFFFL || central >= 0xFFFF_FFFFL) {
            val zip64End = file.filePointer
            le(56).apply {
                putInt(0x06064b50)
                putLong(44)
                putShort(45)
                putShort(45)
                putInt(0)
                putInt(0)
                putLong(count.toLong())
                putLong(count.toLong())
                putLong(central)
                putLong(end)
            }.array().also(file::write)
            le(20).apply {
                putInt(0x07064b50)
                putInt(0)
                putLong(zip64End)
                putInt(1)
            }.array().also(file::write)
        }
        le(22).apply {
            putInt(0x06054b50)
            putShort(0)
            putShort(0)
            // Oversized counts and offsets are clamped to the 0xFFFF and 0xFFFFFFFF marker values,
            // which tell readers to use the ZIP64 record.
            putShort(minOf(count, 0xFFFF).toShort())
            putShort(minOf(count, 0xFFFF).toShort())
            putInt(minOf(central, 0xFFFF_FFFFL).toInt())
            putInt(minOf(end, 0xFFFF_FFFFL).toInt())
            putShort(0)
        }.array().also(file::write)
        file.fd.sync()
        return file.length()
    }

    /**
     * Closes both files without calling finish, so an unfinished archive keeps its committed
     * entries and can be reopened.
     */
    override fun close() {
        file.close()
        directory.close()
    }

    /**
     * Writes go to the archive at its current file pointer, right after the local header.
     */
    private val sink: OutputStream =
        object : OutputStream() {
            override fun write(b: Int) {
                file.write(b)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                file.write(b, off, len)
            }
        }

    companion object {
        /**
         * A run is fresh only when offset, directory length and count are all zero; a fresh run
         * refuses an existing archive, and a resumed run needs one.
         */
        fun open(
            path: File,
            directoryPath: File,
            stamp: Long,
            offset: Long,
            directoryLength: Long,
            count: Int,
            unpacked: Long,
        ): ZipAppender {
            val fresh = offset == 0L && directoryLength == 0L && count == 0
            if (fresh && path.exists()) {
                throw BackupFault("partial_exists")
            }
            if (!fresh && !path.exists()) {
                throw BackupFault("partial_missing")
            }
            return RandomAccessFile(path, "rw").let { raf ->
                try {
                    val dir = RandomAccessFile(directoryPath, "rw")
                    try {
                        if (fresh) {
                            // Clears a directory file left over from an earlier run, since a fresh
                            // archive has no committed records.
                            dir.setLength(0)
                        }
                        if (raf.length() < offset || dir.length() < directoryLength) {
                            throw BackupFault("partial_missing")
                        }
                        // Cuts both files back to the saved lengths, discarding bytes from a write
                        // that was never committed.
                        raf.setLength(offset)
                        dir.setLength(directoryLength)
                        raf.fd.sync()
                        dir.fd.sync()
                        ZipAppender(raf, dir, stamp, offset, count, unpacked)
                    } catch (error: Throwable) {
                        dir.close()
                        throw error
                    }
                } catch (error: Throwable) {
                    raf.close()
                    throw error
                }
            }
        }

        /**
         * Builds one central directory record; only the offset can need ZIP64, since write rejects
         * entries whose sizes reach 0xFFFFFFFF.
         */
        fun central(e: ZipEntryInfo, time: Int, date: Int): ByteArray {
            val name = e.name.toByteArray(Charsets.UTF_8)
            val zip64 = e.offset >= 0xFFFF_FFFFL
            // ZIP64 extra field carrying the local header offset.
            val extra = if (zip64) {
                ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).apply {
                    putShort(1)
                    putShort(8)
                    putLong(e.offset)
                }.array()
            } else {
                ByteArray(0)
            }
            return le(46 + name.size + extra.size).apply {
                putInt(0x02014b50)
                putShort(45)
                putShort((if (zip64) 45 else 20).toShort())
                putShort(0x0800)
                putShort(e.method.toShort())
                putShort(time.toShort())
                putShort(date.toShort())
                putInt(e.crc.toInt())
                putInt(e.compressedSize.toInt())
                putInt(e.size.toInt())
                putShort(name.size.toShort())
                putShort(extra.size.toShort())
                putShort(0)
                putShort(0)
                putShort(0)
                putInt(0)
                // With zip64, the 0xFFFFFFFF marker here makes readers take the offset from the
                // extra field, whose tag 1 and length 8 hold just that field.
                putInt(if (zip64) -1 else e.offset.toInt())
                put(name)
                put(extra)
            }.array()
        }
    }

    init {
        // DOS date/time fields cannot represent years before 1980.
        val at = Instant.ofEpochMilli(stamp).atOffset(ZoneOffset.UTC).let { if (it.year < 1980) Instant.parse("1980-01-01T00:00:00Z").atOffset(ZoneOffset.UTC) else it }
        // Seconds are stored halved; 13:45:31 gives (13 shl 11) or (45 shl 5) or 15, which is
        // 28079.
        time = (at.hour shl 11) or (at.minute shl 5) or (at.second / 2)
        // The year is stored as an offset from 1980 in the top seven bits, above four bits of
        // month and five of day.
        date = ((at.year - 1980) shl 9) or (at.monthValue shl 5) or at.dayOfMonth
    }
}

/** A little-endian buffer of [size] bytes for one ZIP record. */
private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
