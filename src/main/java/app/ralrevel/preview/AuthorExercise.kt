/*
 * Holds optional exercise distance and calories, and writes both to JSON through bits.
 */
package app.ralrevel.preview

import org.json.JSONObject

data class AuthorExercise(val meters: Double?, val calories: Double?) {
    fun wire(): JSONObject = json("meters" to bits(meters), "calories" to bits(calories))
}
