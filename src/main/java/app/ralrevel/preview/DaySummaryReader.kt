/*
 * Builds the summary for one calendar day inside a single store snapshot. It gathers settings, the
 * day window, events, metrics and the user profile, then passes them to dayTotals. Sync state and
 * per-device app usage are added on top. The device part pages session rows by id and, for each
 * session, pages its per-app totals. It converts each millisecond-plus-remainder pair to exact
 * nanoseconds and enforces row and size budgets along the way.
 */
package app.ralrevel.preview

import android.database.Cursor
import app.ralrevel.preview.calc.BiologicalSex
import app.ralrevel.preview.calc.DayWindow
import app.ralrevel.preview.calc.UserProfile
import app.ralrevel.preview.calc.dayTotals
import org.json.JSONObject
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

class DaySummaryReader(private val store: NativeStore) {
    /**
     * Everything runs in one readSnapshot block, so all queries below see the same store state.
     */
    fun read(day: LocalDate, now: Instant): NativeDaySummary = store.readSnapshot {
        val settings = SettingsStore(store).context()
        val window = DayWindows(store).window(day, now)
        val inputs = NativeSummaryInput(store)
        val events = inputs.events(window.start, window.end, settings)
        val metrics = inputs.metrics(window, now, settings)
        val profile = PersonalStore(store, JSONObject()).let { personal ->
            val hidden = store.query("SELECT id,rev FROM entity WHERE kind='profile' AND deleted=0 AND hidden=0 LIMIT 1").use {
                if (it.moveToFirst()) it.getBlob(0) to it.getLong(1) else null
            }
            // A visible profile entity whose id differs from PersonalStore.PROFILE_ID is read
            // through the native reader, and the !! makes a missing result throw. Otherwise the
            // body comes from personal.profile().
            val body = if (hidden != null && hidden.first.uuid() != PersonalStore.PROFILE_ID) {
                personal.native.read(hidden.first, hidden.second, "profile")!!
            } else personal.profile().body
            // Unknown sex strings become null instead of failing, but a malformed birthDate string
            // makes LocalDate.parse throw.
            UserProfile(
                sex = body.nullable("sex")?.let { raw ->
                    runCatching { BiologicalSex.valueOf(raw) }.getOrNull()
                },
                birthDate = body.nullable("birthDate")?.let(LocalDate::parse),
                heightCm = number(body.nullable("height")),
                weightKg = number(body.nullable("weight")),
            )
        }
        val totals = dayTotals(DayWindow(day, window.start, window.end, ZoneId.of(window.zone), window.provenance == "automatic"), events, metrics, profile, now)
        // abs(x) <= Double.MAX_VALUE is false for NaN and for both infinities, so any non-finite
        // total aborts the whole read.
        listOf(totals.calories, totals.protein, totals.fat, totals.carbs, totals.burnedCalories, totals.restingCalories, totals.activityCalories, totals.workoutCalories)
            .filterNotNull().forEach { check(abs(it) <= Double.MAX_VALUE) { "summary_numeric_overflow" } }
        val complete = store.scalar("SELECT coalesce(max(complete),0) FROM sync") == 1L
        // True when any author, source, collector or personal-intent work is still outstanding.
        val pending = store.scalar("SELECT (SELECT count(*) FROM author_pending)+(SELECT count(*) FROM source_pending WHERE status<>'synced')+(SELECT count(*) FROM collector_item WHERE status<>'synced')+(SELECT count(*) FROM personal_intent WHERE status NOT IN ('done','superseded'))") > 0
        NativeDaySummary(window, now, totals, devices(day), complete, pending, events.size, metrics.size, settings.optString("sourceMode", "unknown"))
    }

    private fun devices(day: LocalDate): List<SummaryDevice> {
        val values = linkedMapOf<String, SummaryDevice>()
        val zeroAppSessions = mutableSetOf<String>()
        // The first branch takes committed sessions unless a collector item with the same id is
        // still unsynced. The second branch takes those unsynced collector sessions, flagged
        // desired=1 so that their app totals are read from the collector table.
        val live = """live AS (
          SELECT x.*,0 desired FROM session x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE e.deleted=0 AND ${EntryVisibility.hidden("x.id", "e.hidden")}=0 AND NOT EXISTS(SELECT 1 FROM collector_item i WHERE i.id=x.id AND i.status<>'synced')
          UNION ALL SELECT x.*,1 desired FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev LEFT JOIN entity e ON e.id=x.id WHERE i.status<>'synced' AND i.deleted=0 AND ${EntryVisibility.hidden("x.id", "e.hidden")}=0
        )"""
        // Joins a millisecond column and the nanosecond remainder in the next column into exact
        // nanoseconds; for example, 1500 ms with a remainder of 250 gives 1,500,000,250.
        fun Cursor.big(index: Int): BigInteger =
            BigInteger.valueOf(getLong(index)).multiply(BigInteger.valueOf(1_000_000)).add(BigInteger.valueOf(getLong(index + 1)))
        // Estimated memory held for devices and apps, capped at 16 MiB.
        var bytes = 0L
        var entityKey: ByteArray = byteArrayOf()
        // Counts session rows over all pages.
        var total = 0
        // Keyset paging: each page of 32 sessions starts after the last id seen, and a page
        // shorter than 32 ends the loop.
        while (true) {
            var seen = 0
            store.query(
                "WITH $live SELECT id,rev,device,platform,active_ms,remainder_nanos,closed,desired FROM live WHERE day=? AND id>? ORDER BY id LIMIT 32",
                day.toString(), entityKey,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Caps the session rows read for one day at 100,000.
                    check(++total <= 100_000)
                    seen++
                    entityKey = cursor.getBlob(0)
                    val rev = cursor.getLong(1)
                    val deviceId = cursor.getBlob(2).uuid()
                    if (deviceId !in values) {
                        bytes += 512L
                        check(bytes <= 16_777_216L) { "summary_apps_budget" }
                    }
                    val value = values.getOrPut(deviceId) { SummaryDevice(deviceId, cursor.getString(3)) }
                    val sessionTotal = cursor.big(4)
                    // A device becomes provisional as soon as any of its sessions has closed = 0.
                    value.provisional = value.provisional || cursor.getInt(6) == 0
                    val totalTable = if (cursor.getInt(7) != 0) "collector_app_total" else "app_total"
                    var appSum = BigInteger.ZERO
                    var excludedSum = BigInteger.ZERO
                    val hideUnknownLegacy = value.platform == "android"
                    var after: String? = null
                    // Pages this session's app totals by app name, 32 at a time, resuming after
                    // the last app read.
                    while (true) {
                        val fetched = store.query(
                            "SELECT app,substr(label,1,4096),active_ms,remainder_nanos,length(label),length(cast(app AS BLOB)) FROM $totalTable " +
                                "WHERE id=? AND rev=? AND (? IS NULL OR app>?) ORDER BY app LIMIT 32",
                            cursor.getBlob(0), rev, after, after,
                        ).use { rows ->
                            var count = 0
                            while (rows.moveToNext()) {
                                check(rows.getInt(4) <= 4_096 && rows.getInt(5) <= 4_096) { "summary_apps_budget" }
                                count++
                                val app = rows.getString(0); after = app
                                if (app !in value.apps) {
                                    // Each new app costs 512 plus two bytes per character of label
                                    // and app name; for example, lengths 10 and 20 add 572.
                                    bytes += 512L + (rows.getInt(4) + rows.getInt(5)) * 2L
                                    check(value.apps.size < 16_384 && bytes <= 16_777_216L) { "summary_apps_budget" }
                                }
                                val duration = rows.big(2)
                                appSum = appSum.add(duration)
                                if (PhoneApps.excluded(app, hideUnknownLegacy)) excludedSum = excludedSum.add(duration) else {
                                    val label = if (rows.isNull(1)) null else rows.getBlob(1).toString(Charsets.UTF_8)
                                    val visibleApp = PhoneApps.shown(app, label, value.platform == "android")
                                    value.apps.getOrPut(app) { SummaryApp(app, visibleApp, BigInteger.ZERO) }.let { it.nanos = it.nanos.add(duration) }
                                }
                            }
                            count
                        }
                        if (fetched < 32) break
                    }
                    // The per-app durations, excluded apps included, must add up exactly to the
                    // session total, or the read fails.
                    check(appSum == sessionTotal) { "summary_session_apps_incomplete" }
                    val deviceNanos = sessionTotal.subtract(excludedSum)
                    // A session whose whole nonzero time went to excluded apps is not counted as a
                    // session, and its deviceNanos is zero.
                    if (excludedSum.signum() > 0 && excludedSum == sessionTotal) zeroAppSessions += deviceId
                    else value.sessions += 1
                    value.nanos = value.nanos.add(deviceNanos)
                }
            }
            if (seen < 32) break
        }
        // Drops devices seen only through such fully excluded sessions and keeps the rest in
        // first-seen order.
        return values.values.filter { it.sessions > 0 || it.id !in zeroAppSessions }
    }
}
