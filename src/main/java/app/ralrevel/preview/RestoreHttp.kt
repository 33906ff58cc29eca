/*
 * Byte-level HTTP calls for Restore; only put and post declare BackupFault for Java callers.
 */
package app.ralrevel.preview

interface RestoreHttp {
    fun get(path: String): ByteArray

    @Throws(BackupFault::class)
    fun put(path: String, body: ByteArray, count: Int, sha: String): ByteArray

    @Throws(BackupFault::class)
    fun post(path: String, body: ByteArray, timeoutMs: Int): ByteArray

    fun delete(path: String): ByteArray
}
