/*
 * Abstracts documents addressed by URI string; name and size may return null, while read and write
 * may throw IOException.
 */
package app.ralrevel.preview

import java.io.IOException
import java.io.InputStream

interface DocumentPort {
    fun name(uri: String): String?
    fun size(uri: String): Long?
    @Throws(IOException::class)
    fun read(uri: String): InputStream
    @Throws(IOException::class)
    fun write(uri: String): DocumentWrite
    fun persist(uri: String): Boolean
    fun release(uri: String)
    fun delete(uri: String): Boolean
}
