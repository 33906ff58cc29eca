/*
 * Holds what the deletion screen shows: the record lookup result, facts, entry and owner.
 */
package app.ralrevel.preview

data class DeletionScreenView(
    val record: Result<DeletionRecord?>,
    val facts: DeletionFacts?,
    val entry: String?,
    val owner: String?,
)
