package app.ralrevel.preview

/** Mean heart rate of one minute; [second] is the minute start in epoch seconds. */
data class PulseMinute(val second: Long, val bpm: Double, val count: Long)

/** Reads the heart-rate points of a window into per-minute means, one package after another. */
internal object PulseDayQuery {
    /** The code of HEART_RATE in metrics.json. */
    private const val HEART_RATE = 1

    // `sources` is a predicate on m.source built by the caller from source ids.
    fun read(s: NativeStore, start: Long, startNano: Int, end: Long, endNano: Int, sources: String): List<PulseMinute> {
        val window = "m.code=? AND p.bpm IS NOT NULL AND $sources AND (p.at_s,p.at_n)>=(?,?) AND (p.at_s,p.at_n)<(?,?)"
        val selection = PulseSelection()
        var current: ByteArray? = null
        var first = true
        s.query(
            "SELECT * FROM (SELECT src.package AS pkg,p.at_s AS at_s,p.at_n AS at_n,p.bpm AS bpm FROM point p JOIN metric m ON m.id=p.id AND m.rev=p.rev JOIN entity e ON e.id=m.id AND e.rev=m.rev JOIN source src ON src.sid=m.source WHERE e.deleted=0 AND NOT EXISTS(SELECT 1 FROM collector_item x WHERE x.id=m.id AND x.status<>'synced') AND $window" +
                " UNION ALL SELECT src.package,p.at_s,p.at_n,p.bpm FROM collector_point p JOIN collector_metric m ON m.id=p.id AND m.rev=p.rev JOIN collector_item i ON i.id=m.id AND i.generation=m.rev JOIN source src ON src.sid=m.source WHERE i.status<>'synced' AND i.deleted=0 AND $window)" +
                " ORDER BY CASE WHEN pkg=? THEN 0 WHEN pkg=? THEN 2 ELSE 1 END,pkg,at_s,at_n",
            HEART_RATE, start, startNano, end, endNano, HEART_RATE, start, startNano, end, endNano,
            PulseSelection.PREFERRED, PulseSelection.LAST
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val pkg = if (cursor.isNull(0)) null else cursor.getBlob(0)
                if (first || !pkg.contentEquals(current)) selection.nextPackage()
                first = false
                current = pkg
                selection.sample(Math.addExact(Math.multiplyExact(cursor.getLong(1), PulseSelection.NANOS), cursor.getLong(2)), cursor.getLong(3))
            }
        }
        return selection.minutes()
    }
}

fun measurementNumber(e: MeasurementEditor): Double? =
    e.observation.record.optJSONObject("single")?.optJSONObject("value")?.let { value ->
        if (value.has("f64")) real(value.getString("f64")) else value.optString("decimal").toDoubleOrNull()
    }

fun MeasurementSummary.measurementNumber(): Double? = value

fun MeasurementSummary.measurementUnit(): String = DayFormat.unit(kind, false)

fun measurementLabel(m: MeasurementSummary): String = when (m.kind) {
    "WEIGHT" -> "Вес"
    "HYDRATION" -> "Вода"
    else -> m.kind
}
