/*
 * Holds one entry's name, method, CRC, sizes and local header offset for its central record.
 */
package app.ralrevel.preview

data class ZipEntryInfo(
    val name: String,
    val method: Int,
    val crc: Long,
    val compressedSize: Long,
    val size: Long,
    val offset: Long,
)
