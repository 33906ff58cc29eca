/*
 * Holds two startup loads, pulse minutes with an optional window and day totals, each paired with
 * the day it covers, for one-time pickup.
 */
package app.ralrevel.preview

import app.ralrevel.preview.calc.DayTotals
import java.time.LocalDate
import kotlinx.coroutines.Deferred

/// Each read is handed out once, only for the matching stamp and day.
internal class StartupReads(
    private val stamp: Long,
    private val pulse: Deferred<Pair<LocalDate, Pair<NativeDayWindow?, List<PulseMinute>>>?>,
    private val totals: Deferred<Pair<LocalDate, DayTotals>?>,
) {
    /**
     * The first call with the right stamp sets this, so later calls get null even if that call's
     * day did not match.
     */
    private var pulseUsed = false
    private var totalsUsed = false

    suspend fun pulse(day: LocalDate, stamp: Long): Pair<NativeDayWindow?, List<PulseMinute>>? {
        if (pulseUsed || stamp != this.stamp) return null
        pulseUsed = true
        return pulse.await()?.takeIf { it.first == day }?.second
    }

    suspend fun totals(day: LocalDate, stamp: Long): DayTotals? {
        if (totalsUsed || stamp != this.stamp) return null
        totalsUsed = true
        return totals.await()?.takeIf { it.first == day }?.second
    }
}
