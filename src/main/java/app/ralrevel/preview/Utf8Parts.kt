/*
 * Splits a file into parts of about size bytes, each readable on its own as UTF-8 text. A part
 * runs from its boundary to the next index's boundary, so adjacent parts share an edge and the
 * last part ends at length. A boundary moves to just after the first newline in its block, or else
 * forward past continuation bytes so no character is cut. The companion preview reads a prefix,
 * extended to a character start.
 */
package app.ralrevel.preview

import java.io.File
import java.io.RandomAccessFile

class Utf8Parts(
    private val file: File,
    val length: Long = file.length(),
    private val size: Int = 4096,
) {
    /**
     * An empty file still gives one part, read as an empty string; length 5000 with size 4096
     * gives 2.
     */
    val count = if (length == 0L) 1 else ((length + size - 1) / size).toInt()

    private fun boundary(
        file: RandomAccessFile,
        index: Int,
    ): Long {
        var latest = minOf(length, index.toLong() * size)
        if (index == 0 || latest >= length) return latest
        val first = ByteArray(minOf(size.toLong(), length - latest).toInt())
        file.seek(latest)
        file.readFully(first)
        val newline = first.indexOf('\n'.code.toByte())
        if (newline >= 0) return latest + newline + 1
        while (latest < length) {
            file.seek(latest)
            // Bytes of the form 10xxxxxx continue a UTF-8 character, so the first other byte
            // starts one.
            if (file.read() and 0xC0 != 0x80) return latest
            latest++
        }
        return latest
    }

    fun read(index: Int): String =
        RandomAccessFile(file, "r").use { bytes ->
            val start = boundary(bytes, index)
            val end = boundary(bytes, index + 1)
            ByteArray((end - start).toInt())
                .also {
                    bytes.seek(start)
                    bytes.readFully(it)
                }.toString(Charsets.UTF_8)
        }

    companion object {
        fun preview(
            file: File,
            bytes: Int = 2048,
        ): String =
            RandomAccessFile(file, "r").use { input ->
                var count = minOf(input.length(), bytes.toLong())
                while (count < input.length()) {
                    input.seek(count)
                    if (input.read() and 0xC0 != 0x80) break
                    count++
                }
                ByteArray(count.toInt())
                    .also {
                        input.seek(0)
                        input.readFully(it)
                    }.toString(Charsets.UTF_8)
            }
    }
}
