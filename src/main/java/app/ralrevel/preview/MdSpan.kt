package app.ralrevel.preview

/** An inline run with the styles to apply. */
data class MdSpan(
  val text: String,
  val bold: Boolean = false,
  val italic: Boolean = false,
  /** A `` `code` `` span. */
  val code: Boolean = false,
)
