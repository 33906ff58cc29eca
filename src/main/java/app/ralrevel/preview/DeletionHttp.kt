/*
 * Abstracts the two deletion exchanges: context-bound calls, which may throw HttpFault, and status
 * reads by origin and secret.
 */
package app.ralrevel.preview

import java.util.LinkedHashMap

/** Sends deletion requests and reads deletion status responses. */
interface DeletionHttp {
  @Throws(HttpFault::class)
  fun call(
    ctx: DeletionContext,
    op: String,
    purpose: String,
    method: String,
    path: String,
    body: LinkedHashMap<String, Any?>?,
  ): LinkedHashMap<String, Any?>

  fun status(origin: String, op: String, secret: String): LinkedHashMap<String, Any?>
}
