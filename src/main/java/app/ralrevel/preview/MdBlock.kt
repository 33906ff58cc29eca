/*
 * Models parsed markdown as a closed set of block kinds, so a when over MdBlock must cover each.
 */
package app.ralrevel.preview

/** A markdown block. */
sealed interface MdBlock {
    data class Heading(val level: Int, val spans: List<MdSpan>) : MdBlock
    data class Paragraph(val spans: List<MdSpan>) : MdBlock
    /**
     * Each inner list holds one quoted paragraph's spans.
     */
    data class Quote(val paragraphs: List<List<MdSpan>>) : MdBlock
    data class ListBlock(val items: List<MdListItem>) : MdBlock
    data class CodeBlock(val code: String) : MdBlock
    data object ThematicBreak : MdBlock
}
