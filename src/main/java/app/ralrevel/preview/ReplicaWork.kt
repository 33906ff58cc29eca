/*
 * Pairs a key with a byte count; PAGE_LIMIT is 2,097,152 bytes.
 */
package app.ralrevel.preview

data class ReplicaWork(val key: String, val bytes: Long) {
    companion object { const val PAGE_LIMIT = 2L * 1024 * 1024 }
}
