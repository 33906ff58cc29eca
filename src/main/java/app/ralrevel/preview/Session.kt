/*
 * Holds one session record; its generated equality compares the id and device arrays by reference.
 */
package app.ralrevel.preview

data class Session(
    val id: ByteArray, val rev: Long, val device: ByteArray, val platform: String, val local_version: Long,
    val start_s: Long, val start_n: Int, val end_s: Long, val end_n: Int, val active_ms: Long, val remainder_nanos: Int,
    val day: String, val zone: String, val rule: Int, val closed: Int, val state: String)
