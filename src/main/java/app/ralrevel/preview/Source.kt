/*
 * Groups a source row: numeric id, origin text, byte-array fields.
 */
package app.ralrevel.preview

internal data class Source(
    val sid: Long, val hash: ByteArray, val origin: String, val device: ByteArray,
    val `package`: ByteArray?, val namespace: ByteArray, val label: ByteArray?,
)
