package app.ralrevel.preview

import java.time.Instant

/**
 * Kommentar zu einem Eintrag.
 */
data class EntryComment(
    val id: ByteArray,
    val at: Instant,
    val text: String,
    val long: LongText? = null,
    val pendingOriginal: Boolean = false,
    /** Anzeige-Status, standardmaessig "synced". */
    val status: String = "synced",
)
