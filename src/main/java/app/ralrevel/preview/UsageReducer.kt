/*
 * Turns usage signals into per-app intervals. Signals are sorted by time, order and key, and one
 * open signal is tracked together with screen and user-presence flags. Boundary signals close the
 * open interval, and an interval is emitted only when its end is later than its start. Whatever is
 * still open is closed at the final timestamp and flagged as not closed.
 */
package app.ralrevel.preview

object UsageReducer {
    data class Interval(val anchor: String, val app: String, val start: Long, val end: Long, val closed: Boolean = true)

    fun intervals(signals: List<UsageSignal>): List<Interval> {
        val result = mutableListOf<Interval>()
        var open: UsageSignal? = null
        var screenOn = true
        var userPresent = true
        var last = 0L
        fun close(at: Long, closed: Boolean = true) {
            open?.let { if (at > it.at) result += Interval(it.key, it.app, it.at, at, closed) }
            open = null
        }
        signals.sortedWith(compareBy(UsageSignal::at, UsageSignal::order, UsageSignal::key)).forEach { s ->
            when (s.type) {
                // A new opening replaces any open interval; it is ignored while the screen is off
                // or when app is empty.
                1 if screenOn && s.app.isNotEmpty() -> { close(s.at); open = s }
                // A closing instance of 0 matches any open instance of the same app.
                2, 23 -> if (open?.app == s.app && (open?.instance == s.instance || s.instance == 0)) close(s.at)
                100, 26 -> { close(s.at); screenOn = false }
                // The interval still open ends at the previous signal, not at this one.
                27 -> { close(last); screenOn = true; userPresent = true }
                // After type 17 clears userPresent, only type 18 or 27 restores it.
                15 -> if (userPresent) screenOn = true
                16 -> { close(s.at); screenOn = false }
                17 -> { close(s.at); screenOn = false; userPresent = false }
                18 -> { screenOn = true; userPresent = true }
            }
            last = s.at
        }
        /**
         * With no signals nothing is open, so nothing is added.
         */
        close(last, false)
        return result
    }
}
