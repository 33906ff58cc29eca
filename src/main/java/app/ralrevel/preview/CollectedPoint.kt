package app.ralrevel.preview

// One heart-rate sample with its ordering.
data class CollectedPoint(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val component: Int,
    val at_s: Long,
    val at_n: Int,
    val bpm: Long?,
    val i64: Long?,
    val f64_bits: Long?,      // DOUBLE carried as IEEE-754 bits
    val decimal_value: String?,
)
