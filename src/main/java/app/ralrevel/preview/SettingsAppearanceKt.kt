/*
 * Edits the appearance section of a settings JSON body and copies selected top-level fields into
 * the preferencesRaw JSON string. It also supplies default preview preferences to Compose.
 * changeAppearance works on a copy and then passes it through portableOriginal.
 */
@file:JvmName("SettingsAppearanceKt")

package app.ralrevel.preview

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import org.json.JSONException
import org.json.JSONObject

internal val LocalPreviewPreferences: ProvidableCompositionLocal<PreviewPreferences> = staticCompositionLocalOf { PreviewPreferences() }

internal fun changeAppearance(body: JSONObject, edit: JSONObject.() -> Unit): JSONObject {
    // The body is copied through toString, so the caller's object stays unchanged.
    val root = JSONObject(body.toString())
    // Appearance is held as a JSON string, and a null or empty value starts a new object.
    val appearance = root.nullable("appearance")?.takeIf { it.isNotEmpty() }?.let(::JSONObject) ?: JSONObject()
    appearance.edit(); root.put("appearance", appearance.toString())
    return portableOriginal(root)
}

@Throws(JSONException::class)
internal fun portableOriginal(body: JSONObject): JSONObject {
    val raw = body.nullable("preferencesRaw")
    // Unparseable preferencesRaw throws instead of being overwritten.
    val preferences = if (raw.isNullOrEmpty()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse {
        throw IllegalStateException("Повреждённые portable preferences: исходник сохранён, изменение отменено")
    }
    // Each body key goes to its preferences field, for example theme to themeMode, and a null or
    // missing key removes the field.
    listOf("appearanceJson" to "appearance", "themeMode" to "theme", "languageTag" to
        "language", "effectiveLanguageTag" to "effectiveLanguage",
        "timeZoneId" to "zone").forEach { (field, key) ->
        if (!body.isNull(key)) preferences.put(field, body.get(key)) else preferences.remove(field)
    }
    // put changes body itself and returns it.
    return body.put("preferencesRaw", preferences.toString())
}
