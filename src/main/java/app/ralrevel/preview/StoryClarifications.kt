/*
 * Bundles report and scope strings, anchor pairs, a placement and editable strings.
 */
package app.ralrevel.preview

data class StoryClarifications(
    val report: String,
    val scope: String,
    val anchors: List<Pair<String, String>>,
    val placement: ClarificationPlacement<Clarification>,
    val editable: Set<String>,
)
