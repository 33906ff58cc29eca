/*
 * One list entry with its nesting depth, marker text and inline spans.
 */
package app.ralrevel.preview

data class MdListItem(val depth: Int, val marker: String, val spans: List<MdSpan>)
