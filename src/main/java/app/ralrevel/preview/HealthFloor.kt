/*
 * Tells whether a stored start (seconds s plus nanos n) reaches a nanosecond floor; a null floor
 * always passes, a missing start fails.
 */
package app.ralrevel.preview

import org.json.JSONObject

object HealthFloor {
    fun covered(durable: JSONObject?, floor: Long?): Boolean {
        if (floor == null) return true
        val start = durable?.optJSONObject("start") ?: return false
        return Math.addExact(Math.multiplyExact(start.getString("s").toLong(), 1_000_000_000L), start.getInt("n").toLong()) >= floor
    }
}
