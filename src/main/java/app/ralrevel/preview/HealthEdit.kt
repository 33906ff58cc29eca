package app.ralrevel.preview

import org.json.JSONObject

/** A change to apply: a deletion, a metric observation or a core observation. */
sealed interface HealthEdit {
    /**
     * Delete needs only the id; Core carries a ready JSON body.
     */
    data class Delete(val recordId: String) : HealthEdit
    data class Metric(val observation: MetricObservation) : HealthEdit
    data class Core(val body: JSONObject) : HealthEdit
}
