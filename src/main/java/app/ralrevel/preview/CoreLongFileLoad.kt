package app.ralrevel.preview

import android.content.Context
import java.io.File

/**
 * Materializes the core long text into the cache directory; null when that fails.
 */
internal class CoreLongFileLoad(
    private val text: CoreLongText,
    private val graph: PreviewGraph,
    private val context: Context,
) {
    /**
     * Any exception from materialize becomes null, so a failed load and an absent text look the
     * same to callers.
     */
    suspend fun load(): LongText? =
        runCatching { text.materialize(graph.store, File(context.cacheDir, "core-long")) }.getOrNull()
}
