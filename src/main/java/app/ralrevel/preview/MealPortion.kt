/*
 * Pairs portion text with a meal and maps them to a JSON object and back under the keys text and
 * meal.
 */
package app.ralrevel.preview

import org.json.JSONObject

/** Порция, добавляемая к еде: текст и её состав. */
data class MealPortion(val text: String, val meal: AuthorMealValue) {
    fun wire(): JSONObject = json("text" to text, "meal" to meal.wire())

    companion object {
        fun read(b: JSONObject): MealPortion = MealPortion(
            text = b.getString("text"),
            meal = AuthorMealValue.read(b.getJSONObject("meal")),
        )
    }
}
