/*
 * Pairs a metadata JSON object with a record JSON object as one value.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class MetricObservation(val meta: JSONObject, val record: JSONObject)
