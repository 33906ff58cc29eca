package app.ralrevel.preview

/**
 * Defaults describe an entry never checked: no verdict, zero counts.
 */
data class FreshnessEntry(
    val verdict: FreshnessVerdict? = null,
    val running: Boolean = false,
    val checked: Int = 0,
    val total: Int = 0,
    val failed: Boolean = false,
    val needsFull: Boolean = false,
    /** Sentinel value when no run has finished yet. */
    val finishedMs: Long = -4611686018427387904L,
)
