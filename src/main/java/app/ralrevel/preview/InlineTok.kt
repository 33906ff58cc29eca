/*
 * Inline tokens: delimiter runs whose remaining count can be decreased, and literal text with
 * mutable bold and italic flags.
 */
package app.ralrevel.preview

internal sealed interface InlineTok {
    data class Delim(val ch: Char, val origCount: Int, var count: Int, val canOpen: Boolean, val canClose: Boolean) : InlineTok
    data class Lit(var text: String, var bold: Boolean = false, var italic: Boolean = false, val code: Boolean = false) : InlineTok
}
