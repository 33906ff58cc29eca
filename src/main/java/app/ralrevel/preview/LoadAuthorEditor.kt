/*
 * Builds editor state for an entry. An existing target is loaded from graph.authors; otherwise a
 * fresh entry gets a random id, a default time and a title. A run gets an empty exercise value and
 * a meal gets an empty meal value.
 */
package app.ralrevel.preview

import java.util.UUID

internal suspend fun loadAuthorEditor(
    target: String?,
    graph: PreviewGraph,
    kind: String,
    initial: AuthorTime,
): AuthorEditor {
    // An existing entry returns here, so none of the defaults below apply to it.
    if (target != null) return graph.authors.load(target.uuid())
    val id = UUID.randomUUID().toString()
    // A run is stored under the exercise source; every other kind keeps its own name.
    val source = if (kind == "run") "exercise" else kind
    val time = defaultAuthorCreateTime(kind, initial)
    val title = if (kind == "run") "Бег" else CoreDayReader.label(kind)
    val value =
        AuthorValue(
            id,
            false,
            title,
            false,
            "",
            time,
            if (source == "exercise") AuthorExercise(null, null) else null,
            if (source == "meal") {
                AuthorMealValue(null, null, null, null, null, emptyList(), emptyList())
            } else {
                null
            },
        )
    // The value and source share one time, title, exercise and meal.
    return AuthorEditor(
        "",
        0,
        0,
        value,
        AuthorSource(
            source,
            title,
            "",
            time,
            if (kind == "run") 56 else null,
            value.exercise,
            value.meal,
            false,
            false,
        ),
        "pending",
    )
}
