/*
 * Pairs a day entry with its key; Triple equality compares the byte array by identity.
 */
package app.ralrevel.preview

class StoredRecord(
    val entry: DayEntry,
    val key: Triple<Long, Int, ByteArray>,
)
