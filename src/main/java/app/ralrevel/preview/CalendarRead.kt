/*
 * Result of a calendar read, giving the JSON records and a flag for whether the read finished.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class CalendarRead(
  val records: List<JSONObject>,
  val complete: Boolean,
)
