/*
 * Declares a block-running write call, a per-table statement hook and a freeze check.
 */
package app.ralrevel.preview

interface WriteGate {
    fun <T> write(block: () -> T): T
    fun statement(table: String?)
    fun freezeAllowed(): Boolean
}
