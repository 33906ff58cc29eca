/*
 * Interface for the backup's HTTP calls. get, post and delete return whole response bodies as
 * bytes, while stream passes the body to a sink and returns the sink's result. Every call may
 * throw BackupFault, DispatchContextChanged or HttpFault.
 */
package app.ralrevel.preview

import java.io.InputStream

interface BackupHttp {
    @Throws(BackupFault::class, DispatchContextChanged::class, HttpFault::class)
    fun get(path: String, max: Long): ByteArray

    @Throws(BackupFault::class, DispatchContextChanged::class, HttpFault::class)
    fun post(path: String, body: ByteArray, max: Long): ByteArray

    @Throws(BackupFault::class, DispatchContextChanged::class, HttpFault::class)
    fun delete(path: String): ByteArray

    @Throws(BackupFault::class, DispatchContextChanged::class, HttpFault::class)
    fun <T> stream(path: String, max: Long, sink: (InputStream) -> T): T
}
