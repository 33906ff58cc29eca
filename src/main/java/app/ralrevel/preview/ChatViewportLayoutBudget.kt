/*
 * Bundles a ChatViewportSpec with dp heights, visible text line capacity, list headroom and
 * whether the send button fits.
 */
package app.ralrevel.preview

data class ChatViewportLayoutBudget(
    val spec: ChatViewportSpec,
    val topChromeHeightDp: Float,
    val statusHeightDp: Float,
    val composerFieldHeightDp: Float,
    val innerTextViewportDp: Float,
    val singleLineTextHeightDp: Float,
    val visibleTextLinesCapacity: Float,
    val listHeadroomDp: Float,
    val sendButtonFits: Boolean,
)
