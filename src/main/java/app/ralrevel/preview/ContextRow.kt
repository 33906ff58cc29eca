package app.ralrevel.preview

/**
 * Holds one row whose hash and stream are byte arrays. equals and hashCode are overridden because
 * a data class would otherwise compare arrays by reference, making rows with identical bytes
 * unequal.
 */
data class ContextRow(
    val cid: Long,
    val hash: ByteArray,
    val zone: String,
    val start_offset: Int?,
    val end_offset: Int?,
    val stream: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContextRow) return false
        return cid == other.cid &&
            hash.contentEquals(other.hash) &&
            zone == other.zone &&
            start_offset == other.start_offset &&
            end_offset == other.end_offset &&
            stream.contentEquals(other.stream)
    }

    override fun hashCode(): Int {
        var result = cid.hashCode()
        result = 31 * result + hash.contentHashCode()
        result = 31 * result + zone.hashCode()
        // A null offset hashes like offset 0, and equals still tells the two apart.
        result = 31 * result + (start_offset ?: 0)
        result = 31 * result + (end_offset ?: 0)
        result = 31 * result + (stream?.contentHashCode() ?: 0)
        return result
    }
}
