/*
 * Calls recover on the graph's mealEstimates; any result it returns is discarded.
 */
package app.ralrevel.preview

suspend fun recoverMealEstimates(g: PreviewGraph) { g.mealEstimates.recover() }
