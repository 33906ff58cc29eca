/*
 * Durable local file helpers for backup state. Whole-file writes are staged in a ".new" sibling
 * and synced before being moved over the target. Line-oriented files are appended to and synced,
 * and truncate can cut one back to an earlier length. Reads parse JSON into ordered maps, one map
 * per line when iterating.
 */
package app.ralrevel.preview

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets

object BackupFiles {
    // Writes to a sibling ".new" file first, then atomically replaces the target.
    fun write(path: File, bytes: ByteArray) {
        path.parentFile?.mkdirs()
        val tmp = File(path.parentFile, "${path.name}.new")
        FileOutputStream(tmp).use { output ->
            output.write(bytes)
            output.flush()
            // Syncing before the move means the file that replaces the target already has its
            // bytes on disk.
            output.fd.sync()
        }
        Files.move(
            tmp.toPath(),
            path.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * Returns null when the path is missing or is not a regular file.
     */
    fun read(path: File): LinkedHashMap<String, Any?>? =
        if (path.isFile) jObj(parseJson(path.readBytes())) else null

    @Throws(IOException::class)
    fun append(path: File, lines: List<ByteArray>): Long {
        FileOutputStream(path, true).use { output ->
            lines.forEach {
                output.write(it)
                output.write('\n'.code)
            }
            // An empty list writes nothing, so the sync is skipped.
            if (lines.isNotEmpty()) {
                output.flush()
                output.fd.sync()
            }
        }
        // The returned length is the file's end offset after this append.
        return path.length()
    }

    @Throws(BackupFault::class, IOException::class)
    fun truncate(path: File, length: Long) {
        // Only shrinking or keeping the size is allowed, because setLength would otherwise extend
        // the file. Equal lengths still sync.
        if (!path.exists() || path.length() < length) throw BackupFault("partial_missing")
        RandomAccessFile(path, "rw").use {
            it.setLength(length)
            it.fd.sync()
        }
    }

    @Throws(IOException::class)
    fun forEachLine(path: File, skip: Int = 0, block: (LinkedHashMap<String, Any?>) -> Unit) {
        BufferedReader(InputStreamReader(FileInputStream(path), Charsets.UTF_8)).use { reader ->
            var index = 0
            while (true) {
                val line = reader.readLine() ?: break
                // The index counts skipped lines too, so skip = 2 passes the third line first. The
                // !! throws NullPointerException if the parse result is null.
                if (index++ >= skip) block(jObj(parseJson(line.toByteArray(Charsets.UTF_8)))!!)
            }
        }
    }
}
