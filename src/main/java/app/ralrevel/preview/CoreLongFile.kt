package app.ralrevel.preview

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the core long text on the IO dispatcher and publishes it to the produce-state scope.
 */
internal class CoreLongFile(
    private val text: CoreLongText,
    private val graph: PreviewGraph,
    private val context: Context,
) {
    suspend fun fill(scope: ProduceStateScope<LongText?>) {
        // The file work runs on the IO dispatcher, off the caller's thread.
        val loaded = withContext(Dispatchers.IO) { CoreLongFileLoad(text, graph, context).load() }
        // Set after withContext returns, on the caller's context. A failed load still publishes
        // null.
        scope.value = loaded
    }
}
