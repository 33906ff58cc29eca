/*
 * Holds one food entry with an optional name, a gram amount and range, and macronutrients, and
 * converts it to and from JSON. wire passes every numeric field through bits() and adds foodType
 * and inputSource only when they are set. read takes the same keys back through nullable and
 * number.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class AuthorFoodValue(
    val name: String?,
    val grams: Double?,
    val gramsMin: Double?,
    val gramsMax: Double?,
    val calories: Double?,
    val protein: Double?,
    val fat: Double?,
    val carbs: Double?,
    val foodType: String? = null,
    val inputSource: String? = null,
) {
    fun wire(): JSONObject = json(
        "name" to name,
        "grams" to grams.bits(),
        "gramsMin" to gramsMin.bits(),
        "gramsMax" to gramsMax.bits(),
        "calories" to calories.bits(),
        "protein" to protein.bits(),
        "fat" to fat.bits(),
        "carbs" to carbs.bits(),
    ).also {
        // Absent values are left out of the object rather than written as null.
        foodType?.let { value -> it.put("foodType", value) }
        inputSource?.let { value -> it.put("inputSource", value) }
    }

    companion object {
        fun read(body: JSONObject): AuthorFoodValue = AuthorFoodValue(
            name = body.nullable("name"),
            grams = body.nullable("grams").number(),
            gramsMin = body.nullable("gramsMin").number(),
            gramsMax = body.nullable("gramsMax").number(),
            calories = body.nullable("calories").number(),
            protein = body.nullable("protein").number(),
            fat = body.nullable("fat").number(),
            carbs = body.nullable("carbs").number(),
            foodType = body.optString("foodType").takeUnless(String::isBlank),
            inputSource = body.optString("inputSource").takeIf(String::isNotBlank),
        )
    }
}
