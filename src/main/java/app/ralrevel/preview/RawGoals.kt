/*
 * Returns the goal editors from the personal store unchanged.
 */
package app.ralrevel.preview

suspend fun rawGoals(graph: PreviewGraph): List<PersonalEditor> {
    return graph.personal.goals()
}
