/*
 * Holds an author's edits to one target entry and writes them as a "coreAuthor" JSON record, using
 * the same keys that read expects.
 */
package app.ralrevel.preview

import java.time.Instant

import org.json.JSONObject

data class AuthorValue(
    val target: String,
    val titleSource: Boolean = true,
    val title: String? = null,
    val textSource: Boolean = true,
    val text: String? = null,
    val time: AuthorTime? = null,
    val exercise: AuthorExercise? = null,
    val meal: AuthorMealValue? = null,
    val hidden: Boolean? = null,
    val changed: Instant = Instant.now(),
) {
    fun wire(): JSONObject = json(
        "type" to "coreAuthor",
        "target" to target,
        "titleSource" to titleSource,
        "title" to title,
        "textSource" to textSource,
        "text" to text,
        "time" to time?.wire(),
        "exercise" to exercise?.wire(),
        "meal" to meal?.wire(),
        "hidden" to hidden,
        "changed" to changed.instant(),
    )

    companion object {
        // target, titleSource, textSource and changed are required, so a missing one throws.
        // exercise is rebuilt inline from its meters and calories keys.
        fun read(b: JSONObject): AuthorValue = AuthorValue(
            target = b.getString("target"),
            titleSource = b.getBoolean("titleSource"),
            title = b.nullable("title"),
            textSource = b.getBoolean("textSource"),
            text = b.nullable("text"),
            time = b.optJSONObject("time")?.let(AuthorTime::read),
            exercise = b.optJSONObject("exercise")?.let { exercise ->
                AuthorExercise(exercise.nullable("meters").number(), exercise.nullable("calories").number())
            },
            meal = b.optJSONObject("meal")?.let(AuthorMealValue::read),
            hidden = if (b.isNull("hidden")) null else b.getBoolean("hidden"),
            changed = AuthorTime.at(b.getJSONObject("changed")),
        )
    }
}
