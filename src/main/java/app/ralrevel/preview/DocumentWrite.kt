/*
 * Closeable output stream handle whose sync may throw IOException.
 */
package app.ralrevel.preview

import java.io.IOException
import java.io.OutputStream

interface DocumentWrite : AutoCloseable {
    val out: OutputStream
    @Throws(IOException::class)
    fun sync(): Boolean
}
