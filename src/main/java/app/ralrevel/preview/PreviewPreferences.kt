/*
 * Exposes display settings from a JSON settings body, where the appearance entry is a nested JSON
 * string parsed once at construction. That string is used only when it has no version or version
 * 1; otherwise the getters read an empty object. Numeric getters clamp into fixed ranges, colors
 * accept hex text or packed numbers, and category merges a family's defaults with one item's
 * entries.
 */
package app.ralrevel.preview

import androidx.compose.ui.graphics.Color

import java.util.Locale

import org.json.JSONObject

data class PreviewPreferences(val body: JSONObject = JSONObject()) {
    /**
     * Runs after body is set; a string that is not a JSON object leaves this null instead of
     * throwing.
     */
    private val parsed = runCatching { raw?.let(::JSONObject) }.getOrNull()

    val appearance: JSONObject =
        parsed
            ?.takeIf { !it.has("version") || it.optInt("version") == 1 }
            ?: JSONObject()
    val raw: String?
        get() = body.nullable("appearance")
    /**
     * Example: {"version":2} parses, so appearance falls back to empty and this is true; a null or
     * empty string is never malformed.
     */
    val malformed: Boolean
        get() = !raw.isNullOrEmpty() && (parsed == null || parsed.has("version") && parsed.optInt("version") != 1)

    /**
     * optDouble gives the fallback for a missing key, a non-finite value such as NaN also yields
     * the fallback, and finite values are clamped, so a cardTextScale of 2.0 reads as 1.6.
     */
    private fun number(o: JSONObject, key: String, fallback: Float, range: ClosedFloatingPointRange<Float>): Float {
        val value = o.optDouble(key, fallback.toDouble()).toFloat()
        return if (value.isFinite()) value.coerceIn(range.start, range.endInclusive) else fallback
    }

    val scale: Float
        get() = number(appearance, "cardTextScale", 1.0f, 0.8f..1.6f)
    val hourHeight: Float
        get() = number(appearance, "hourHeight", 96.0f, 48.0f..192.0f)
    val stages: Boolean
        get() = appearance.optBoolean("sleepStages", true)
    val pulse: JSONObject
        get() = appearance.optJSONObject("pulse") ?: JSONObject()
    val showPulse: Boolean
        get() = pulseShown(pulse.opt("show"))
    fun width(o: JSONObject) = number(o, "width", 1.5f, 0.5f..4.0f)
    val pulseWidth: Float
        get() = number(pulse, "width", 1.7f, 0.5f..4.0f)
    val pulseOpacity: Float
        get() = number(pulse, "opacity", 0.55f, 0.05f..1.0f)
    val pulsePoints: Boolean
        get() = pulse.optBoolean("points", true)
    val pulseColor: Color
        get() = color(pulse, "color") ?: Color(0xFFC0453A)
    val locale: Locale
        get() = Locale.forLanguageTag(
            body.nullable("language")?.takeIf(String::isNotEmpty)
                ?: body.nullable("effectiveLanguage")
                ?: Locale.getDefault().language,
        )
    val calendarKey: String
        get() = listOf("calendarMode", "calendarIds", "zone").joinToString("|") { key -> body.opt(key).canonical() }

    /**
     * Example: calendar:work starts from the kind:CALENDAR_PLAN entry and then takes each non-null
     * field of its own entry; a key with no family gets only its own non-null fields. Copying
     * through toString keeps writes to the result away from appearance.
     */
    fun category(key: String): JSONObject {
        val categories = appearance.optJSONObject("categories") ?: JSONObject()
        val code = when {
            key.startsWith("calendar:") -> "kind:CALENDAR_PLAN"
            key == "activity:running" -> "kind:EXERCISE"
            else -> null
        }
        val family = code?.let(categories::optJSONObject) ?: JSONObject()
        val item = categories.optJSONObject(key) ?: JSONObject()
        // Copy the family defaults, then overlay the item's non-null entries.
        return JSONObject(family.toString()).also { merged ->
            val keys = item.keys()
            while (keys.hasNext()) {
                val entry = keys.next()
                if (!item.isNull(entry)) merged.put(entry, item.get(entry))
            }
        }
    }

    /**
     * Strings are hex with an optional #, and six digits get an opaque alpha, so #336699 becomes
     * 0xFF336699; other lengths are used as written. Numbers are taken as packed ARGB, and values
     * beyond 32 bits, unparsable text or other types give null.
     */
    fun color(o: JSONObject, key: String): Color? = runCatching {
        if (!o.has(key) || o.isNull(key)) return null
        val packed = when (val value = o.get(key)) {
            is String -> value.removePrefix("#").toLong(16).let { if (value.removePrefix("#").length == 6) it or 0xff000000L else it }
            else -> (value as Number).toLong()
        }
        require(packed in 0L..0xffff_ffffL)
        Color(packed)
    }.getOrNull()
}
