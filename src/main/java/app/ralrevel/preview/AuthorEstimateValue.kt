/*
 * Holds an estimate for a food entry and converts it to and from JSON. wire writes each field
 * under its own key, passing the instant through AuthorTime.instant and each item through its own
 * wire. read reverses this with AuthorTime.at and AuthorFoodValue.read, and getString or
 * getJSONArray throws when a key is missing.
 */
package app.ralrevel.preview

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class AuthorEstimateValue(
    val requestId: String,
    val role: String,
    val model: String,
    val promptVersion: String,
    val estimatedAt: Instant,
    val title: String,
    val items: List<AuthorFoodValue>,
) {
    /**
     * True only when model begins with the exact, case-sensitive synthetic- prefix.
     */
    val synthetic get() = model.startsWith("synthetic-")

    fun wire(): JSONObject =
        json(
            "requestId" to requestId,
            "role" to role,
            "model" to model,
            "promptVersion" to promptVersion,
            "estimatedAt" to AuthorTime.instant(estimatedAt),
            "title" to title,
            "items" to JSONArray(items.map { it.wire() }),
        )

    companion object {
        fun read(b: JSONObject): AuthorEstimateValue =
            AuthorEstimateValue(
                b.getString("requestId"),
                b.getString("role"),
                b.getString("model"),
                b.getString("promptVersion"),
                AuthorTime.at(b.getJSONObject("estimatedAt")),
                b.getString("title"),
                b.getJSONArray("items").objects().map(AuthorFoodValue::read),
            )
    }
}
