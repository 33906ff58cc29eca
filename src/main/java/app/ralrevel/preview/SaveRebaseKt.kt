@file:JvmName("SaveRebaseKt")

package app.ralrevel.preview

import org.json.JSONObject

/**
 * Saves [shown]; when the save fails because the stored state moved, reloads via [fresh] and
 * retries, later attempts passing true. Saves that are not [ordinary] are tried once without retry.
 */
fun <E, R> saveRebased(
  shown: E,
  fresh: () -> E,
  ordinary: Boolean = true,
  save: (E, Boolean) -> R,
): R {
  if (!ordinary) return save(shown, false)
  var expected = shown
  // With ATTEMPTS 3, there are two caught tries, then a final try whose failure propagates.
  repeat(SaveRebase.ATTEMPTS - 1) { attempt ->
    try {
      return save(expected, attempt > 0)
    } catch (error: Exception) {
      if (!SaveRebase.moved(error)) throw error
      expected = fresh()
    }
  }
  return save(expected, true)
}

/** Preserve only fields the user changed relative to their loaded snapshot. */
fun changedOver(base: JSONObject, mine: JSONObject, fresh: JSONObject) =
  JSONObject(fresh.toString()).also { out ->
    for (key in mine.keys()) {
      // Keys absent from base count as changed; others compare canonical forms.
      if (!base.has(key) || canonical(base.opt(key)) != canonical(mine.opt(key))) out.put(key, mine.get(key))
    }
  }
