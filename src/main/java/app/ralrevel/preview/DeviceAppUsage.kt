/*
 * Groups one app's id, label and nanosecond total with its SessionApp-to-DayEntry rows.
 */
package app.ralrevel.preview

data class DeviceAppUsage(
  val id: String,
  val label: String,
  val nanos: Long,
  val rows: List<Pair<SessionApp, DayEntry>>,
)
