package app.ralrevel.preview

// Passes reads and the cancelling delete through to the wrapped client and refuses put and post with BackupFault("observing_only").
class ObservingOnly(private val inner: RestoreHttp) : RestoreHttp {
    override fun get(path: String): ByteArray = inner.get(path)
    override fun delete(path: String): ByteArray = inner.delete(path)
    /**
     * Put and post fail before the wrapped client is called, so no write request is sent.
     */
    @Throws(BackupFault::class)
    override fun put(path: String, body: ByteArray, count: Int, sha: String): ByteArray =
        throw BackupFault("observing_only")
    @Throws(BackupFault::class)
    override fun post(path: String, body: ByteArray, timeoutMs: Int): ByteArray =
        throw BackupFault("observing_only")
}
