/*
 * Holds a device id and platform, mutable counters that start at zero or false, and a mutable app
 * map.
 */
package app.ralrevel.preview

import java.math.BigInteger

data class SummaryDevice(
    val id: String,
    val platform: String,
    var nanos: BigInteger = BigInteger.ZERO,
    var sessions: Int = 0,
    var provisional: Boolean = false,
    val apps: MutableMap<String, SummaryApp> = mutableMapOf(),
)
