/*
 * Keeps one JSON record of an owner id and optional display name in file storage. Reads return the
 * name only when the stored owner and provider match.
 */
package app.ralrevel.preview

import android.content.Context
import org.json.JSONObject

class GoogleDisplayCache(
    context: Context,
    private val file: LinkStorage = ProtectedFile(context, "preview-google-display", "ralrevel-preview-google-display")
) {
    fun write(owner: String, name: String?) {
        // Write failures are swallowed, so the cache is best effort and callers never see storage
        // errors.
        runCatching {
            file.save(JSONObject()
                .put("userId", owner)
                .put("provider", "google")
                .apply { name?.take(200)?.takeIf(String::isNotBlank)?.let { put("name", it) } })
        }
    }

    fun read(owner: String?): Entry? {
        owner ?: return null
        // A load failure reads the same as an empty cache.
        val saved = runCatching { file.load() }.getOrNull() ?: return null
        // A record saved for another owner or provider counts as absent.
        if (saved.optString("userId") != owner || saved.optString("provider") != "google") return null
        return Entry(saved.optString("name").takeIf(String::isNotEmpty))
    }

    /**
     * Masks the name in toString so logging an entry does not expose it.
     */
    data class Entry(val name: String?) { override fun toString() = "Entry(***)" }
}
