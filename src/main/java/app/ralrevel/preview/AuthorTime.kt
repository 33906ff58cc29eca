/*
 * Represents an entry's time span with its zone and optional UTC offsets, and converts it to and
 * from JSON. Instants are stored as a seconds string plus a nanosecond count, and at reads back
 * exactly what instant writes. The companion also turns a local date-time into an instant and
 * shifts a span while keeping its length.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import org.json.JSONObject

data class AuthorTime(
    val start: Instant,
    val end: Instant?,
    val zone: String,
    val startOffset: Int?,
    val endOffset: Int?,
) {
    fun wire(): JSONObject = json(
        "start" to instant(start),
        "end" to end?.let { instant(it) },
        "zone" to zone,
        "startOffset" to startOffset,
        "endOffset" to endOffset,
    )

    companion object {
        fun read(b: JSONObject): AuthorTime = AuthorTime(
            start = at(b.getJSONObject("start")),
            end = b.optJSONObject("end")?.let { at(it) },
            zone = b.getString("zone"),
            startOffset = b.longOrNull("startOffset")?.toInt(),
            endOffset = b.longOrNull("endOffset")?.toInt(),
        )

        // Example: s "1" with n 500000000 gives 1.5 seconds after the epoch. A missing key or a
        // non-numeric s throws.
        fun at(b: JSONObject): Instant =
            Instant.ofEpochSecond(b.getString("s").toLong(), b.getInt("n").toLong())

        fun instant(t: Instant): JSONObject = json(
            "s" to t.epochSecond.toString(),
            "n" to t.nano,
        )

        // Maps a local date-time in the zone to an instant; an explicit offset picks one of overlapping times.
        fun resolve(local: String, zone: String, offset: String?): Instant {
            val value = LocalDateTime.parse(local)
            // The list is empty in a gap, holds one offset normally, and holds two in an overlap
            // when clocks are set back.
            val rules = ZoneId.of(zone).rules.getValidOffsets(value)
            require(rules.isNotEmpty()) { "Это время пропущено при переходе часового пояса" }
            val selected = offset?.takeIf(String::isNotBlank)?.let(ZoneOffset::of)
            require(rules.size == 1 || selected != null) { "Неоднозначное время: выберите UTC offset" }
            val zoneOffset = selected ?: rules.single()
            // Also rejects a supplied offset that is not valid for this local time, even when only
            // one offset exists.
            require(zoneOffset in rules) { "UTC offset не соответствует времени и зоне" }
            return value.toInstant(zoneOffset)
        }

        // Moves end by the same amount as start, so 10:00–11:00 shifted to 12:00 becomes
        // 12:00–13:00. Zone and offsets are copied unchanged.
        fun shifted(previous: AuthorTime, next: Instant): AuthorTime =
            previous.copy(
                start = next,
                end = previous.end?.plus(Duration.between(previous.start, next))
            )
    }
}
