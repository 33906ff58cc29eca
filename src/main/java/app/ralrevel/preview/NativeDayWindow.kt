/*
 * Describes the instant range of one calendar day in a named zone and turns it into JSON.
 */
package app.ralrevel.preview

import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class NativeDayWindow(
    val day: LocalDate,
    val start: Instant,
    val end: Instant,
    val zone: String,
    val provenance: String,
    val rule: Int,
    val revision: Long,
) {
    /**
     * ZoneId.of throws on an unknown zone id. Offsets are looked up separately at start and at
     * end, so a daylight-saving shift within the day shows as two different values, such as 3600
     * and 7200.
     */
    fun wire(): JSONObject = json(
        "day" to day.toString(),
        "start" to instant(start),
        "end" to instant(end),
        "zone" to zone,
        "startOffset" to ZoneId.of(zone).rules.getOffset(start).totalSeconds,
        "endOffset" to ZoneId.of(zone).rules.getOffset(end).totalSeconds,
        "provenance" to provenance,
        "rule" to rule,
        "revision" to revision.toString(),
    )
}
