/*
 * Describes a place a clarification applies to, with an anchor derived from its slide, title and
 * text.
 */
package app.ralrevel.preview

data class ClarificationTarget(
    val scope: String,
    val report: String,
    val slide: String,
    val title: String,
    val text: String,
) {
    /**
     * Recomputed through ClarificationStore on every read; scope and report do not affect it.
     */
    val anchor: String
        get() = ClarificationStore.anchor(slide, title, text)
}
