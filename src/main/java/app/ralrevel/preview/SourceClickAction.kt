/*
 * Click handler that passes its stored key to onSource when invoked.
 */
package app.ralrevel.preview

private class SourceClickAction(
  private val onSource: ((String) -> Unit),
  private val key: String,
) : (() -> Unit) {
  override fun invoke() {
    onSource(key)
  }
}
