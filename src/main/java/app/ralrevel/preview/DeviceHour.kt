/*
 * Records seconds for one zoned hour, flagging whether the figure is estimated.
 */
package app.ralrevel.preview

import java.time.ZonedDateTime

data class DeviceHour(
  val hour: ZonedDateTime,
  val seconds: Double,
  val estimated: Boolean,
)
