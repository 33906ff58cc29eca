package app.ralrevel.preview

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * Null when there is no owner (or the link record cannot be read), or when the device query fails
 * and nothing is cached for this database and owner.
 */
internal fun computerLinked(graph: PreviewGraph): Boolean? {
    val owner = try { graph.link.owner } catch (_: LinkUnreadable) { null } ?: return null
    val cache = graph.context.getSharedPreferences("feed-computers", Context.MODE_PRIVATE)
    val key = graph.databaseName + ":" + owner
    return runCatching {
        val linked = graph.link.devices().any { !it.getBoolean("revoked") }
        cache.edit().putBoolean(key, linked).apply()
        linked
    }.recover { error ->
        if (error is CancellationException || error !is Exception) throw error
        if (cache.contains(key)) cache.getBoolean(key, false) else null
    }.getOrNull()
}
