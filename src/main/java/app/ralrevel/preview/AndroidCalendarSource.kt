/*
 * Reads calendars and event instances from the Android calendar provider, gated on the
 * READ_CALENDAR permission. calendars() lists synced calendars the user can at least read. read()
 * queries instances in a window widened by one day on each side and turns each row into a
 * PlanInstance body. It then keeps only the bodies that overlap [start, end) and keeps one body
 * per record. Both go through query, which runs the resolver on the IO dispatcher, passes
 * coroutine cancellation to a CancellationSignal, and fails as a whole instead of returning
 * partial rows.
 */
package app.ralrevel.preview

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.CalendarContract
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

/** Android日历源：权限检查、日历列表与实例窗口读取。 */
class AndroidCalendarSource(private val context: Context) : CalendarSourcePort {
    override suspend fun permitted(): Boolean = context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Fails with IllegalStateException when the permission is missing. Otherwise returns only
     * calendars that sync events and whose access level is at least CAL_ACCESS_READ.
     */
    override suspend fun calendars(): List<SourceCalendar> {
        check(permitted())
        val cols = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_COLOR)
        return query(CalendarContract.Calendars.CONTENT_URI, cols, "${CalendarContract.Calendars.SYNC_EVENTS}=1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=${CalendarContract.Calendars.CAL_ACCESS_READ}", null) {
            SourceCalendar(text(it, CalendarContract.Calendars._ID), text(it, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME), text(it, CalendarContract.Calendars.ACCOUNT_NAME), it.getInt(it.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR)))
        }
    }

    /**
     * Requires the permission and a non-empty calendar list. The returned CalendarRead always
     * carries true.
     */
    override suspend fun read(start: Instant, end: Instant, zone: ZoneId, list: List<SourceCalendar>): CalendarRead {
        check(permitted())
        require(list.isNotEmpty())
        // toJson looks up each row's calendar here with getValue, which throws for an id not in
        // the list. The IN filter limits rows to the listed ids.
        val byId = list.associateBy(SourceCalendar::id)
        // 实例查询窗口向两侧各扩一天；最终仍按窗口重叠裁决。
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                // The window widens by 86400 seconds on each side. For example, a start of 10:00
                // on the 2nd queries from 10:00 on the 1st.
                ContentUris.appendId(it, start.minusSeconds(24 * 60 * 60).toEpochMilli())
                ContentUris.appendId(it, end.plusSeconds(24 * 60 * 60).toEpochMilli())
            }
            .build()
        val cols = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.RRULE, CalendarContract.Instances.RDATE, CalendarContract.Instances.ORIGINAL_ID, CalendarContract.Instances.ORIGINAL_INSTANCE_TIME)
        // Adds one placeholder per calendar, so three calendars give "IN (?, ?, ?)", bound to the
        // ids in the same order. Rows with a NULL status are kept.
        val filter = "${CalendarContract.Instances.CALENDAR_ID} IN (" + list.joinToString { "?" } + ") AND (${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS}!=${CalendarContract.Instances.STATUS_CANCELED}) AND (${CalendarContract.Instances.SELF_ATTENDEE_STATUS} IS NULL OR ${CalendarContract.Instances.SELF_ATTENDEE_STATUS}!=${CalendarContract.Instances.STATUS_CANCELED})"
        // 已取消的事件与已拒绝的邀请在查询中排除；同一记录的多个实例内容必须一致。
        val body = query(uri, cols, filter, list.map(SourceCalendar::id).toTypedArray()) { it.toJson(byId, zone) }.filter {
            // Overlap is half-open. With a 09:00–10:00 window, an instance running 10:00–11:00
            // fails s < end, and one running 08:00–09:00 fails e > start. A zero-length instance
            // at 09:00 is kept because s >= start.
            val s = at(it, "start"); val e = at(it, "end"); s < end && if (e == s) s >= start else e > start
        }.groupBy { it.getString("record") }.onEach { check(it.value.map(SourceStore.Companion::content).distinct().size == 1) { "calendar_ambiguous_instances" } }.values.map { it.first() }
        return CalendarRead(body, true)
    }

    /**
     * The recurring flag is set when RRULE or RDATE is non-blank. ORIGINAL_ID and
     * ORIGINAL_INSTANCE_TIME stay null when their columns are NULL.
     */
    private fun Cursor.toJson(byId: Map<String, SourceCalendar>, zone: ZoneId) = PlanInstance(byId.getValue(text(this, CalendarContract.Instances.CALENDAR_ID)), text(this, CalendarContract.Instances.EVENT_ID), Instant.ofEpochMilli(number(this, CalendarContract.Instances.BEGIN)), Instant.ofEpochMilli(number(this, CalendarContract.Instances.END)), text(this, CalendarContract.Instances.TITLE), text(this, CalendarContract.Instances.DESCRIPTION), text(this, CalendarContract.Instances.EVENT_LOCATION), number(this, CalendarContract.Instances.ALL_DAY)!=0L, text(this, CalendarContract.Instances.RRULE).isNotBlank() || text(this, CalendarContract.Instances.RDATE).isNotBlank(), optional(this, CalendarContract.Instances.ORIGINAL_ID)?.toString(), optional(this, CalendarContract.Instances.ORIGINAL_INSTANCE_TIME)?.let(Instant::ofEpochMilli)).body(zone)

    private suspend fun <T> query(uri: Uri, columns: Array<String>, selection: String?, args: Array<String>?, map: (Cursor) -> T): List<T> = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<List<T>> { continuation ->
            val signal = CancellationSignal()
            // Cancelling the coroutine cancels the provider query through this signal, and
            // throwIfCanceled also stops the row loop.
            continuation.invokeOnCancellation { signal.cancel() }
            try {
                // The 20000 check fails before the 20001st row is added. The count check fails if
                // fewer rows were read than the cursor reports. A null cursor raises an error.
                val out = context.contentResolver.query(uri, columns, selection, args, null, signal)?.use { cursor ->
                    // 超过上限或读取不完整时整体失败，不返回部分结果。
                    buildList { while (cursor.moveToNext()) { signal.throwIfCanceled(); check(size < 20000) { "calendar_window_limit" }; add(map(cursor)) } }.also { check(it.size == cursor.count) { "calendar_partial_cursor" } }
                } ?: error("calendar_null_cursor")
                continuation.resume(out)
            } catch (e: Exception) {
                // Any exception, including a failed check, reaches the caller through the
                // continuation.
                continuation.resumeWithException(e)
            }
        }
    }
    /**
     * Turns NULL into an empty string, so missing RRULE or RDATE values count as blank.
     */
    private fun text(c: Cursor, k: String) = c.getString(c.getColumnIndexOrThrow(k)).orEmpty()
    private fun number(c: Cursor, k: String) = c.getLong(c.getColumnIndexOrThrow(k))
    private fun optional(c: Cursor, k: String): Long? = c.getColumnIndexOrThrow(k).let { if (c.isNull(it)) null else c.getLong(it) }
    /**
     * Rebuilds an Instant from the body's nested object: "s" holds epoch seconds as a string and
     * "n" holds nanoseconds.
     */
    private fun at(b: JSONObject, k: String): Instant = b.getJSONObject(k).let { Instant.ofEpochSecond(it.getString("s").toLong(), it.getInt("n").toLong()) }
}
