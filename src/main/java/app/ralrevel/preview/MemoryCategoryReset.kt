/*
 * Click action that stores k as the category, clears the after cursor so paging starts over, and
 * sets the reset flag.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class MemoryCategoryReset(
    private val k: String,
    private val category: MutableState<String>,
    private val after: MutableState<String?>,
    private val reset: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        category.value = k
        after.value = null
        reset.value = true
    }
}
