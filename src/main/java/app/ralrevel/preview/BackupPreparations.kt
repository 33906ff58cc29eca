/*
 * Validates the stored JSON header of a story preparation job and the day parts that header points
 * to. A job covers every day of one WEEK, MONTH or YEAR period plus every day of the period before
 * it, and each day maps to one numbered part. `check` tests each header field, recomputes the
 * period bounds and the ordered day list, and matches the `parts` array against that list one slot
 * at a time. For sealed statuses it also rebuilds the snapshot manifest from the landed parts and
 * compares its hash, size and head range with the header. The `PartIdentity` values collected by
 * `check` feed `checkPart`, which verifies one part file's bytes, and `Checked` results can be
 * totalled by `summary`.
 */
package app.ralrevel.preview

import java.time.DayOfWeek
import java.time.LocalDate

object BackupPreparations {

    /**
     * The header's `kind` and `format` must equal these two constants exactly, otherwise `check`
     * fails with `header_format`.
     */
    const val KIND = "storyPreparation"
    const val FORMAT = "story-preparation-1"
    /**
     * Written into each rebuilt snapshot manifest, and also required as the `format` field inside
     * every part file.
     */
    private const val SNAPSHOT_FORMAT = "story-snapshot-1"

    const val HEADER_BYTES = 1024L * 1024
    /**
     * Upper bound in `check` for a landed part's recorded size, which must lie in 2..65536.
     */
    const val PART_BYTES = 64L * 1024

    /**
     * `check` rejects any status outside this list, and only the `SEALED` subset may carry
     * snapshot fields.
     */
    val STATUSES = listOf(
        "accepted", "preparing", "prepared", "dispatching",
        "running", "retryable", "unknown",
    )

    // Statuses whose header must carry the snapshot fields and every part.
    private val SEALED = setOf("prepared", "dispatching", "running", "retryable", "unknown")

    fun headerPath(job: String) = "preparations/$job.json"
    /**
     * Ordinals are zero-padded to three digits, so ordinal 7 becomes `007.json`; padStart never
     * truncates, so ordinal 1234 stays `1234.json`.
     */
    fun partPath(job: String, ordinal: Int) = "preparations/$job/${ordinal.toString().padStart(3, '0')}.json"

    /**
     * Every fault code gets the `preparation_` prefix, so `bad("part_sha")` carries
     * `preparation_part_sha`.
     */
    private fun bad(code: String) = BackupFault("preparation_$code")

    // Period geometry -------------------------------------------------------

    // Only WEEK, MONTH and YEAR periods starting on their first day are
    // preparable; returns the end day and the previous period's bounds.
    fun period(period: String, start: LocalDate): Triple<LocalDate, LocalDate, LocalDate>? = when (period) {
        "WEEK" -> if (start.dayOfWeek == DayOfWeek.MONDAY) {
            // For a Monday start, the week ends on the Sunday six days later, and the previous
            // week runs from the Monday seven days earlier through the day before the start.
            Triple(start.plusDays(6), start.minusDays(7), start.minusDays(1))
        } else null
        "MONTH" -> if (start.dayOfMonth == 1) {
            // Adding one month and then subtracting one day gives the last day of the month for
            // any month length; stepping back one month from a day-1 start stays on day 1.
            Triple(start.plusMonths(1).minusDays(1), start.minusMonths(1), start.minusDays(1))
        } else null
        "YEAR" -> if (start.monthValue == 1 && start.dayOfMonth == 1) {
            // With a January 1 start, the year ends on December 31, and the previous year covers
            // January 1 through December 31 of the year before.
            Triple(
                LocalDate.of(start.year, 12, 31), LocalDate.of(start.year - 1, 1, 1),
                LocalDate.of(start.year - 1, 12, 31),
            )
        } else null
        else -> null
    }

    // The period's days first, then the previous period's days.
    fun days(
        start: LocalDate, end: LocalDate, previousStart: LocalDate, previousEnd: LocalDate,
    ): List<Pair<LocalDate, String>> {
        // Both loops include their end days, and a range whose end comes before its start adds
        // nothing. A week yields 7 + 7 = 14 entries, a 31-day month after a 30-day month yields
        // 61, and a leap year after an ordinary year yields 731.
        val result = mutableListOf<Pair<LocalDate, String>>()
        var day = start
        while (day <= end) {
            result += day to "period"
            day = day.plusDays(1)
        }
        day = previousStart
        while (day <= previousEnd) {
            result += day to "previous"
            day = day.plusDays(1)
        }
        return result
    }

    // Header ----------------------------------------------------------------

    data class PartIdentity(
        val ordinal: Int,
        val kind: String,
        val day: LocalDate,
        val head: Long,
        val sha: String,
        val bytes: Int,
    )

    data class Checked(
        val job: String,
        val status: String,
        val prepared: List<PartIdentity>,
        val purged: Int,
        val pending: Int,
        val preparedBytes: Long,
        val previous: String?,
    )

    private val HEADER_KEYS = setOf(
        "kind", "format", "job", "status", "error", "cancelRequested", "period",
        "startDay", "endDay", "previousStart", "previousEnd", "zone", "language",
        "through", "captureHead", "replicaHead", "contextSha256", "createdAt",
        "updatedAt", "previous", "stage", "snapshotSha256", "snapshotBytes",
        "headMin", "headMax", "parts",
    )

    private fun str(o: LinkedHashMap<String, Any?>, k: String, code: String): String =
        o[k] as? String ?: throw bad(code)

    private fun nullableStr(o: LinkedHashMap<String, Any?>, k: String, code: String): String? =
        if (o[k] == null) null else str(o, k, code)

    private fun int(o: LinkedHashMap<String, Any?>, k: String, code: String): Int =
        jIntOrNull(o[k]) ?: throw bad(code)

    private fun bool(o: LinkedHashMap<String, Any?>, k: String, code: String) {
        if (o[k] !is Boolean) throw bad(code)
    }

    // Non-negative decimal strings of up to 19 digits that fit in a Long.
    private fun dec(s: String, code: String): Long {
        // The regex rejects signs, leading zeros and more than 19 digits. `toLongOrNull` still
        // catches 19-digit values above Long.MAX_VALUE, such as 9999999999999999999.
        if (!Regex("^(0|[1-9][0-9]{0,18})$").matches(s)) throw bad(code)
        return s.toLongOrNull() ?: throw bad(code)
    }

    private fun day(s: String, code: String): LocalDate {
        if (!WireContract.formatOk("date", s)) throw bad(code)
        // Parsing runs only after `WireContract.formatOk` has accepted the string as a `date`.
        return LocalDate.parse(s)
    }

    private fun keys(o: LinkedHashMap<String, Any?>, code: String, allowed: Set<String>) {
        // The sizes are equal and every key is allowed, so the map's keys must be exactly the
        // allowed set; a missing key fails as surely as an extra one.
        if (o.size != allowed.size || o.keys.any { it !in allowed }) throw bad(code)
    }

    private fun isUuid(s: String) =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$").matches(s)

    private fun isSha(s: String) = Regex("^[0-9a-f]{64}$").matches(s)

    fun snapshotManifest(
        job: String, period: String, start: LocalDate, end: LocalDate,
        previousStart: LocalDate, previousEnd: LocalDate, zone: String, language: String,
        throughS: String, throughN: Int, contextSha: String, captureHead: Long,
        parts: List<PartIdentity>,
    ): ByteArray {
        // `minOf` and `maxOf` throw on an empty list. `check` calls this only for sealed headers,
        // where every slot has landed and there are at least two parts.
        val headMin = parts.minOf { it.head }
        val headMax = parts.maxOf { it.head }
        // The manifest records `single-head` when every part has the same head, and `per-batch`
        // otherwise.
        return backupCanonical(
            linkedMapOf<String, Any?>(
                "format" to SNAPSHOT_FORMAT, "job" to job, "period" to period,
                "start" to start.toString(), "end" to end.toString(),
                "previousStart" to previousStart.toString(),
                "previousEnd" to previousEnd.toString(),
                "zone" to zone, "language" to language,
                "through" to linkedMapOf("s" to throughS, "n" to throughN),
                "contextSha256" to contextSha, "captureHead" to captureHead.toString(),
                "headMin" to headMin.toString(), "headMax" to headMax.toString(),
                "consistency" to if (headMin == headMax) "single-head" else "per-batch",
                "parts" to parts.map {
                    linkedMapOf(
                        "o" to it.ordinal, "kind" to it.kind, "day" to it.day.toString(),
                        "head" to it.head.toString(), "sha256" to it.sha, "bytes" to it.bytes,
                    )
                },
            ),
        )
    }

    /**
     * `h` is the upper limit for the capture head and for every part head. The returned `prepared`
     * list keeps only parts in state `prepared`, while purged parts are only counted.
     */
    @Throws(BackupFault::class)
    fun check(node: Any?, h: Long): Checked {
        val o = jObj(node) ?: throw bad("header_shape")
        keys(o, "header_shape", HEADER_KEYS)
        if (str(o, "kind", "header_shape") != KIND || str(o, "format", "header_shape") != FORMAT) {
            throw bad("header_format")
        }
        val job = str(o, "job", "header_job")
        if (!isUuid(job)) throw bad("header_job")
        val status = str(o, "status", "header_status")
        if (status !in STATUSES) throw bad("header_status")
        nullableStr(o, "error", "header_error")?.let {
            if (it.isEmpty() || it.length > 64) throw bad("header_error")
        }
        // Only the type is checked here; the cancel flag's value is not read.
        bool(o, "cancelRequested", "header_cancel")

        val periodKind = str(o, "period", "header_period")
        val start = day(str(o, "startDay", "header_period"), "header_period")
        // The start day must be the first day of its period, and the stored end day and previous
        // bounds must match the computed ones as ISO strings.
        val bounds = period(periodKind, start) ?: throw bad("header_period")
        val (end, previousStart, previousEnd) = bounds
        if (end.toString() != str(o, "endDay", "header_period") ||
            previousStart.toString() != str(o, "previousStart", "header_period") ||
            previousEnd.toString() != str(o, "previousEnd", "header_period")
        ) throw bad("header_period")

        // The zone is checked only as a bounded non-empty string.
        val zone = str(o, "zone", "header_zone")
        if (zone.isEmpty() || zone.length > 64) throw bad("header_zone")
        val language = str(o, "language", "header_language")
        if (language != "ru" && language != "en") throw bad("header_language")

        val through = jObj(o["through"]) ?: throw bad("header_through")
        keys(through, "header_through", setOf("s", "n"))
        val throughS = str(through, "s", "header_through")
        // Unlike `dec`, this value may be negative, for example `-5`; leading zeros and `-0` are
        // rejected.
        if (!Regex("^(0|-?[1-9][0-9]{0,18})$").matches(throughS) || throughS.toLongOrNull() == null) {
            throw bad("header_through")
        }
        val throughN = int(through, "n", "header_through")
        // Accepts 0 through 999,999,999 inclusive.
        if (throughN !in 0 until 1_000_000_000) throw bad("header_through")

        val captureHead = dec(str(o, "captureHead", "header_heads"), "header_heads")
        val replicaHead = dec(str(o, "replicaHead", "header_heads"), "header_heads")
        // Requires replicaHead ≤ captureHead ≤ h. For example, with h = 100, captureHead 90 and
        // replicaHead 95, the check fails.
        if (replicaHead > captureHead || captureHead > h) throw bad("header_heads")

        val contextSha = str(o, "contextSha256", "header_context")
        if (!isSha(contextSha)) throw bad("header_context")
        // Header clocks only need to be valid decimal strings.
        dec(str(o, "createdAt", "header_time"), "header_time")
        dec(str(o, "updatedAt", "header_time"), "header_time")
        val previous = nullableStr(o, "previous", "header_previous")
        previous?.let {
            if (!isUuid(it)) throw bad("header_previous")
        }

        val stage = jObj(o["stage"]) ?: throw bad("header_stage")
        keys(stage, "header_stage", setOf("prepared", "total"))
        val preparedCount = int(stage, "prepared", "header_stage")
        val total = int(stage, "total", "header_stage")
        val expected = days(start, end, previousStart, previousEnd)
        // `total` must equal the recomputed day count, for example 14 for a week, and the 2..800
        // bound caps it even if the two agree.
        if (total != expected.size || total !in 2..800) throw bad("header_stage")
        if (preparedCount !in 0..total) throw bad("header_stage")

        // Sealed headers carry all four snapshot fields and every part;
        // unsealed ones carry none of them and at least one pending part.
        val snapshotFields = listOf(
            nullableStr(o, "snapshotSha256", "header_snapshot"),
            nullableStr(o, "snapshotBytes", "header_snapshot"),
            nullableStr(o, "headMin", "header_snapshot"),
            nullableStr(o, "headMax", "header_snapshot"),
        )
        val sealed = status in SEALED
        if (sealed) {
            if (snapshotFields.any { it == null }) throw bad("header_snapshot")
            // A sealed header has every part landed, so it has no pending slots.
            if (preparedCount != total) throw bad("header_snapshot")
        } else {
            if (snapshotFields.any { it != null }) throw bad("header_snapshot")
            // An unsealed header must leave at least one part pending.
            if (preparedCount >= total) throw bad("header_snapshot")
        }

        val partValues = jArr(o["parts"]) ?: throw bad("header_parts")
        if (partValues.size != total) throw bad("header_parts")
        var pending = 0
        var purged = 0
        var preparedBytes = 0L
        val preparedParts = mutableListOf<PartIdentity>()
        val landed = mutableListOf<PartIdentity>()
        // Slot i must carry ordinal i and the kind and day of `expected[i]`. Slots below
        // `preparedCount` are landed and the rest are pending, so a pending slot never comes
        // before a landed one.
        for (i in 0 until total) {
            val part = jObj(partValues[i]) ?: throw bad("header_parts")
            val day = expected[i].first
            val kind = expected[i].second
            val state = str(part, "state", "header_parts")
            if (int(part, "o", "header_parts") != i ||
                str(part, "kind", "header_parts") != kind ||
                str(part, "day", "header_parts") != day.toString()
            ) throw bad("part_day")
            if (i < preparedCount) {
                keys(part, "header_parts", setOf("o", "kind", "day", "state", "head", "sha256", "bytes"))
                if (state != "prepared" && state != "purged") throw bad("part_state")
                val head = dec(str(part, "head", "part_head"), "part_head")
                // Each landed part's head must lie between the capture head and `h`, both
                // inclusive.
                if (head < captureHead || head > h) throw bad("part_head")
                val bytes = int(part, "bytes", "part_bytes")
                if (bytes !in 2..PART_BYTES) throw bad("part_bytes")
                val sha = str(part, "sha256", "part_sha")
                if (!isSha(sha)) throw bad("part_sha")
                val identity = PartIdentity(i, kind, day, head, sha, bytes)
                // `landed` holds purged parts as well, so the rebuilt manifest covers every slot
                // even after a purge.
                landed += identity
                // A purged part keeps its identity but contributes no bytes.
                if (state == "prepared") {
                    preparedBytes += bytes
                    preparedParts += identity
                } else {
                    purged++
                }
            } else {
                keys(part, "header_parts", setOf("o", "kind", "day", "state"))
                if (state != "pending") throw bad("part_state")
                pending++
            }
        }
        if (sealed) {
            // Rebuild the snapshot manifest from the landed parts and compare
            // it with the fields recorded in the header.
            val snapshot = snapshotManifest(
                job, periodKind, start, end, previousStart, previousEnd, zone,
                language, throughS, throughN, contextSha, captureHead, landed,
            )
            val headMin = landed.minOf { it.head }
            // The header stores the heads as decimal strings, so they are compared as text, and
            // `123` does not match `0123`.
            if (headMin.toString() != snapshotFields[2]) throw bad("snapshot_heads")
            val headMax = landed.maxOf { it.head }
            if (headMax.toString() != snapshotFields[3]) throw bad("snapshot_heads")
            // The rebuilt manifest's SHA-256 hex must equal `snapshotSha256`, and its byte length,
            // written as a string, must equal `snapshotBytes`.
            if (snapshot.shaHex() != snapshotFields[0] || snapshot.size.toString() != snapshotFields[1]) {
                throw bad("snapshot_manifest")
            }
        }
        return Checked(job, status, preparedParts, purged, pending, preparedBytes, previous)
    }

    /**
     * Counts are wrapped in `JNum`, while the byte total stays a plain decimal string, just like
     * the Long values in headers.
     */
    fun summary(list: List<Checked>): LinkedHashMap<String, Any?> = linkedMapOf(
        "count" to JNum(list.size.toString()),
        "prepared" to JNum(list.sumOf { it.prepared.size }.toString()),
        "purged" to JNum(list.sumOf { it.purged }.toString()),
        "pending" to JNum(list.sumOf { it.pending }.toString()),
        "bytes" to list.sumOf { it.preparedBytes }.toString(),
    )

    // Parts -----------------------------------------------------------------

    // A landed day part: the exact bytes hashed and counted by the header
    // must decode to the canonical contract object for its coordinates.
    @Throws(BackupFault::class)
    fun checkPart(id: PartIdentity, bytes: ByteArray) {
        // The size and hash are checked before any parsing, so bytes that do not match the header
        // are rejected without being decoded.
        if (bytes.size != id.bytes || bytes.shaHex() != id.sha) throw bad("part_identity")
        val tree = try {
            parseJson(bytes)
        } catch (e: BackupFault) {
            // A parse failure is reported under the part-specific code rather than the parser's
            // own code.
            throw bad("part_json")
        }
        val o = jObj(tree)
        // The part's coordinates must match its identity. `empty` only has to be a Boolean, and no
        // other fields are checked here.
        if (o == null ||
            o["format"] != SNAPSHOT_FORMAT ||
            o["kind"] != id.kind ||
            o["day"] != id.day.toString() ||
            o["head"] != id.head.toString() ||
            o["empty"] !is Boolean
        ) throw bad("part_content")
        val canonical = try {
            backupCanonical(o)
        } catch (e: BackupFault) {
            throw bad("part_canonical")
        }
        // The bytes must be exactly what `backupCanonical` produces for the parsed object, so any
        // other encoding of the same content is rejected.
        if (!canonical.contentEquals(bytes)) throw bad("part_canonical")
    }
}
