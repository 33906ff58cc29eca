/*
 * Holds one Health Connect read page with its paging flags, and writes each edit into the
 * collector or source store.
 */
package app.ralrevel.preview

import org.json.JSONObject

/** One Health Connect read page and its materialization into the local stores. */
data class HealthPage(
    val edits: List<HealthEdit>,
    val next: String?,
    val more: Boolean = false,
    val expired: Boolean = false,
) {
    /**
     * Merges separate lists into one ordered list of metrics, then core bodies, then deletes, so
     * deletes apply after upserts.
     */
    constructor(
        upserts: List<MetricObservation>,
        deletes: List<String>,
        next: String?,
        more: Boolean = false,
        expired: Boolean = false,
        core: List<JSONObject> = emptyList(),
    ) : this(
        upserts.map(HealthEdit::Metric) + core.map(HealthEdit::Core) +
            deletes.map(HealthEdit::Delete),
        next,
        more,
        expired,
    )

    internal fun applyTo(data: CollectorStore, kind: String, floor: Long?) {
        val records = SourceStore(data.s)
        edits.forEach { edit -> when (edit) {
            is HealthEdit.Metric ->
                if (HealthFloor.covered(edit.observation.record, floor)) data.metric(edit.observation)
            is HealthEdit.Core ->
                if (HealthFloor.covered(edit.body, floor)) records.upsert(edit.body)
            is HealthEdit.Delete -> {
                // Deletes route by kind, not edit type: kinds in coreHealthKinds go to the source
                // store, others to the collector store.
                val core = coreHealthKinds[kind]
                if (core != null) records.deleteHealth(core, edit.recordId, floor)
                else data.deleteRecord(kind, edit.recordId, floor)
            }
        } }
        // Runs once after all edits, only for core kinds.
        if (kind in coreHealthKinds) SourceOutbox(data.s).prepare()
    }
}
