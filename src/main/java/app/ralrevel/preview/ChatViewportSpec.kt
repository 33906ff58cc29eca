package app.ralrevel.preview

/**
 * Composer and list metrics for the chat viewport.
 */
data class ChatViewportSpec(
  val compactChrome: Boolean,
  val shortNoImeChrome: Boolean = false,
  val contentVerticalPadDp: Float,
  val composerVerticalPadDp: Float,
  val composerHorizontalPadDp: Float,
  val composerMinHeightDp: Float,
  val sendButtonSizeDp: Float,
  val composerMaxLines: Int,
)
