/*
 * Converts a meal's nutrient totals, food items, photos, manual-totals flag and estimates to and
 * from JSON. wire builds the object field by field and hands nested lists to each element's own
 * wire; read reverses this, rebuilding items and estimates through their read functions and photos
 * from their file and name keys.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AuthorMealValue(
    val calories: Double? = null,
    val protein: Double? = null,
    val fat: Double? = null,
    val carbs: Double? = null,
    val portionGrams: Double? = null,
    val items: List<AuthorFoodValue>? = null,
    val photos: List<AuthorPhotoValue>? = null,
    val totalsManual: Boolean? = false,
    val estimates: List<AuthorEstimateValue>? = null,
) {
    fun wire(): JSONObject {
        val o = json(
            "calories" to bits(calories),
            "protein" to bits(protein),
            "fat" to bits(fat),
            "carbs" to bits(carbs),
            "portionGrams" to bits(portionGrams),
            "items" to (items?.let { JSONArray(it.map { f -> f.wire() }) }),
            "photos" to (photos?.let { JSONArray(it.map { p -> p.wire() }) }),
        )
        // Written only when non-null, so the default false is kept, while an explicit null leaves
        // the key out and read returns null.
        totalsManual?.let { o.put("totalsManual", it) }
        // An empty list is left out, matching read, which turns an empty array into null.
        estimates?.let { e -> if (e.isNotEmpty()) o.put("estimates", JSONArray(e.map { x -> x.wire() })) }
        return o
    }
    companion object {
        /**
         * getString and getBoolean throw for a photo without a file or a non-boolean totalsManual.
         */
        @Throws(JSONException::class)
        fun read(b: JSONObject): AuthorMealValue = AuthorMealValue(
            calories = number(b.nullable("calories")),
            protein = number(b.nullable("protein")),
            fat = number(b.nullable("fat")),
            carbs = number(b.nullable("carbs")),
            portionGrams = number(b.nullable("portionGrams")),
            items = b.optJSONArray("items")?.objects()?.map { AuthorFoodValue.read(it) },
            photos = b.optJSONArray("photos")?.objects()?.map { AuthorPhotoValue(it.getString("file"), it.nullable("name")) },
            totalsManual = if (b.has("totalsManual")) b.getBoolean("totalsManual") else null,
            estimates = b.optJSONArray("estimates")?.objects()?.map { AuthorEstimateValue.read(it) }?.takeIf { it.isNotEmpty() },
        )
    }
}
