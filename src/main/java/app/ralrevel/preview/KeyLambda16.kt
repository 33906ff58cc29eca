/*
 * Produces a list key by passing index i and items[i] to key.
 */
package app.ralrevel.preview

class KeyLambda16(
  private val key: ((Int, Any?) -> Any),
  private val items: List<Any?>,
) : ((Int) -> Any) {
  override operator fun invoke(i: Int): Any = key(i, items[i])
}
