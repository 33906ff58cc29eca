/*
 * Runs one health collection pass and reports its outcome with the per-source advances; the
 * companion lists saved checkpoint positions. A pass builds a fresh collector over the shared
 * store and passes back whatever its run returns, along with a copy of what advanced.
 */
package app.ralrevel.preview

import androidx.lifecycle.Lifecycle

class HealthCollection(
    private val data: CollectorStore,
    private val source: HealthSourcePort,
    private val backgroundAllowed: suspend () -> Boolean,
) {
    suspend fun run(lifecycle: Lifecycle? = null): ForegroundPass {
        // With no lifecycle the pass runs in the background, so it proceeds only when
        // backgroundAllowed says yes; otherwise it returns false with no advances.
        if (lifecycle == null && !backgroundAllowed()) return ForegroundPass(false, emptyMap())
        // A lifecycle wraps the source in ForegroundHealthSource; without one the raw source is
        // used.
        val collector = HealthCollector(data, lifecycle?.let { ForegroundHealthSource(source, it) } ?: source)
        val complete = collector.run()
        return ForegroundPass(complete, collector.advanced.toMap())
    }

    companion object {
        /**
         * Only hc: rows still collecting or reconciling are listed, keyed by name; null token or
         * page columns stay null.
         */
        fun positions(s: NativeStore): Map<String, HealthCursor> = s.query(
            "SELECT name,mode,token,page FROM collector_checkpoint WHERE name LIKE 'hc:%' AND status IN " +
                "('collecting','reconciling') ORDER BY name",
        ).use { c ->
            buildMap {
                while (c.moveToNext()) put(
                    c.getString(0),
                    HealthCursor(c.getString(1), if (c.isNull(2)) null else c.getString(2), if (c.isNull(3)) null else c.getString(3)),
                )
            }
        }
    }
}
