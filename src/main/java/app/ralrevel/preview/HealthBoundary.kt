/*
 * Reads the seeded health boundary: null when there are no rows, and an error unless exactly one
 * row has equal start and end.
 */
package app.ralrevel.preview

object HealthBoundary {
    const val SQL = "SELECT start_ms,end_ms FROM collector_coverage WHERE source='health-boundary' AND state='seed' AND reason IN ('replacement','return')"

    fun of(s: NativeStore): Long? = s.query(SQL).use {
        if (!it.moveToFirst()) return null
        val value = it.getLong(0)
        if (value != it.getLong(1) || it.moveToNext()) error("seed_health_boundary")
        value
    }
}
