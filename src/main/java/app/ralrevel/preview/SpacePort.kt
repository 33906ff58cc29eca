/*
 * Declares disk-space operations; only length and shrink have default bodies, both working
 * directly on the given file.
 */
package app.ralrevel.preview

import java.io.File
import java.io.RandomAccessFile

interface SpacePort {
    fun usable(dir: File): Long
    fun allocate(file: File, length: Long): Boolean
    fun link(from: File, to: File): Boolean
    fun same(a: File, b: File): Boolean
    fun length(file: File): Long = if (file.isFile) file.length() else 0L
    fun shrink(file: File, length: Long) {
        RandomAccessFile(file, "rw").use {
            it.setLength(length)
            // Forces the new length out to storage before returning.
            it.fd.sync()
        }
    }
}
