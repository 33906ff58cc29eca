/*
 * Reads and updates per-device display names kept in the settings body as a "names" array of
 * {device, name} objects. rename() also writes "namesRaw", a JSON string mapping device to name.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONObject

object ComputerNames {
    const val MAX = 100

    fun of(settings: SettingsEditor?, device: String): String? {
        val body = settings?.body ?: return null
        // The first entry for the device wins, and a blank name reads as null.
        return body.optJSONArray("names")?.objects()
            ?.firstOrNull { it.optString("device") == device }
            ?.optString("name")
            ?.takeIf { it.isNotBlank() }
    }

    fun clean(name: String): String {
        val value = name.trim()
        // Rejects, with IllegalArgumentException, names over 100 chars after trimming or
        // containing control characters.
        require(value.length <= MAX && value.none { it.isISOControl() }) { "name_invalid" }
        return value
    }

    fun rename(store: SettingsStore, device: String, name: String) {
        val value = clean(name)
        val editor = store.load()
        val names = JSONArray()
        var matched = false
        editor.body.optJSONArray("names")?.objects()?.forEach { item ->
            if (item.optString("device") == device) {
                // An empty cleaned name drops the matching entry instead of storing it.
                if (value.isNotEmpty()) names.put(JSONObject(item.toString()).put("name", value))
                matched = true
            } else names.put(JSONObject(item.toString()))
        }
        if (!matched && value.isNotEmpty()) {
            names.put(JSONObject().put("device", device).put("name", value))
        }
        val raw = JSONObject()
        // If a device appears twice, the later entry overwrites the earlier one in namesRaw.
        names.objects().forEach { raw.put(it.getString("device"), it.getString("name")) }
        store.save(
            editor,
            JSONObject(editor.body.toString())
                .put("names", names)
                .put("namesRaw", raw.toString()),
        )
    }
}
