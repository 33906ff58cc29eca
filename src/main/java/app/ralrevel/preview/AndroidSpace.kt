/*
 * Provides SpacePort file operations through Android's Os calls, and link, same and allocate turn
 * any thrown exception into false.
 */
package app.ralrevel.preview

import android.system.Os
import java.io.File
import java.io.RandomAccessFile

object AndroidSpace : SpacePort {
    override fun usable(dir: File): Long {
        // A missing directory is measured through its parent, or through itself when it has no
        // parent.
        val target = if (dir.exists()) dir else dir.parentFile ?: dir
        return target.usableSpace
    }

    override fun length(file: File): Long = super.length(file)
    override fun link(from: File, to: File): Boolean =
        try { Os.link(from.path, to.path); true } catch (e: Exception) { false }

    override fun same(a: File, b: File): Boolean = try {
        val sa = Os.stat(a.path)
        val sb = Os.stat(b.path)
        // Matching inode and device numbers mean both paths name the same file, as with a hard
        // link.
        sa.st_ino == sb.st_ino && sa.st_dev == sb.st_dev
    } catch (e: Exception) { false }

    override fun shrink(file: File, length: Long) = super.shrink(file, length)

    override fun allocate(file: File, length: Long): Boolean = try {
        RandomAccessFile(file, "rw").use {
            Os.posix_fallocate(it.fd, 0, length)
            it.fd.sync()
        }
        // Success is judged by the file's length after the sync, which must reach at least length
        // bytes.
        file.length() >= length
    } catch (e: Exception) { false }
}
