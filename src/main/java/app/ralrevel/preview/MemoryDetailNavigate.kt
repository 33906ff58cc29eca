/*
 * Click callback that passes the captured header's id to onNavigate.
 */
package app.ralrevel.preview

class MemoryDetailNavigate(
    private val onNavigate: (String) -> Unit,
    private val n: MemoryHeader,
) : () -> Unit {
    override fun invoke() {
        onNavigate(n.id)
    }
}
