/*
 * Plain value record for one usage signal, compared and copied by its seven fields.
 */
package app.ralrevel.preview

data class UsageSignalRow(
    val key: String,
    val at_ms: Long,
    val type: Int,
    val app: String,
    val instance: Int,
    val source_bytes: Int,
    val order_no: Int,
)
