package app.ralrevel.preview

/**
 * @param through detection watermark in stored event time.
 * @param reason why detectability ended before [through]; empty when fully detectable.
 */
data class UsagePage(
    val signals: List<UsageSignal>,
    val through: Long,
    val available: Boolean,
    val complete: Boolean = true,
    val reason: String = "",
)
