/*
 * Fetches one page of memories for the current query, starting after the after cursor, on the IO
 * dispatcher, then publishes it into page.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun memoryAddLinkLoad(g: PreviewGraph, query: MutableState<String>, after: MutableState<String?>, page: MutableState<MemoryPage?>) {
    page.value = withContext(Dispatchers.IO) { MemoryReader(g.store).page(query.value, after = after.value) }
}
