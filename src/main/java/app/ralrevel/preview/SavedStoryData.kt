/*
 * Turns a saved story's kind string and raw JSON text into one typed SavedStoryData variant.
 * savedStoryData picks the variant from the kind, and the private readers pull numbers, counts and
 * row lists out of the JSONObject, each throwing on malformed values. Any exception from parsing
 * or validation is caught at the top and becomes Unsupported, as does an unknown kind, so callers
 * get no parse error. The number and rhythm kinds share the Series shape and differ only in the
 * clock flag.
 */
package app.ralrevel.preview

import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject

sealed interface SavedStoryData {
    data class Series(
        val unit: String,
        val value: StoryNumber?,
        val points: List<StoryPoint>,
        val clock: Boolean,
    ) : SavedStoryData

    data class Calendar(
        val unit: String,
        val value: StoryNumber?,
        val days: List<StoryPoint>,
        val total: Int?,
    ) : SavedStoryData

    data class Comparison(
        val unit: String,
        val value: StoryNumber?,
        val bars: List<StoryPoint>,
        val series: List<StoryPoint>,
        val known: Int?,
        val total: Int?,
        val previousKnown: Int?,
        val previousTotal: Int?,
    ) : SavedStoryData

    data class Quote(
        val text: String,
        val date: String,
        val excerpt: Boolean,
    ) : SavedStoryData

    data class Timeline(
        val entries: List<StoryTimelineEntry>,
    ) : SavedStoryData

    data object Unsupported : SavedStoryData
}

/**
 * Fields read with get* are required, so a missing unit, quote, date or entries array makes the
 * whole story Unsupported; opt* fields fall back to defaults such as an empty string or false.
 */
internal fun String.savedStoryData(raw: String): SavedStoryData = runCatching {
    val kind = this@savedStoryData
    val data = JSONObject(raw)
    when (kind) {
        "number", "rhythm" -> SavedStoryData.Series(
            unit = data.optString("unit"),
            value = data.storyNumber("value"),
            points = data.storyRows("values"),
            clock = kind == "rhythm",
        )
        "comparison" -> SavedStoryData.Comparison(
            unit = data.getString("unit"),
            value = data.storyNumber("value"),
            bars = data.storyRows("comparison"),
            series = data.storyRows("values"),
            known = data.storyCount("knownDays"),
            total = data.storyCount("totalDays"),
            previousKnown = data.storyCount("previousKnownDays"),
            previousTotal = data.storyCount("previousTotalDays"),
        )
        "calendar" -> SavedStoryData.Calendar(
            unit = data.getString("unit"),
            value = data.storyNumber("value"),
            // Every label must be an ISO date, otherwise the story is unsupported.
            days = data.storyRows("values").onEach { LocalDate.parse(it.label) },
            total = data.storyCount("totalDays"),
        )
        "quote" -> SavedStoryData.Quote(
            text = data.getString("quote"),
            date = data.optString("date"),
            excerpt = data.optBoolean("excerpt"),
        )
        "timeline" -> SavedStoryData.Timeline(
            entries = data.getJSONArray("entries").objects().map { entry ->
                StoryTimelineEntry(
                    key = entry.nullable("id"),
                    date = entry.getString("date"),
                    time = entry.optString("time"),
                    title = entry.optString("title"),
                    text = entry.optString("text"),
                    excerpt = entry.optBoolean("excerpt"),
                )
            },
        )
        else -> SavedStoryData.Unsupported
    }
}.getOrElse { SavedStoryData.Unsupported }

private fun JSONObject.storyNumber(key: String): StoryNumber? {
    if (isNull(key)) return null
    // Strings, booleans and objects are rejected here, so a value stored as the text "12" fails
    // even though it looks numeric.
    val value = get(key) as? Number ?: throw IllegalArgumentException("Failed requirement.")
    val text = value.toString()
    val parsed = text.toDouble()
    // Rejects NaN and infinities: a literal like 1e400 converts to Infinity and fails this check.
    require(abs(parsed) <= Double.MAX_VALUE)
    return StoryNumber(text, parsed)
}

/**
 * A missing or non-array key yields no rows rather than an error, while a row without a label
 * throws.
 */
private fun JSONObject.storyRows(key: String): List<StoryPoint> =
    optJSONArray(key)?.objects().orEmpty().map {
        StoryPoint(it.getString("label"), it.storyNumber("value"), it.nullable("mood"), it.optBoolean("weekend"))
    }

private fun JSONObject.storyCount(key: String): Int? {
    if (isNull(key)) return null
    val value = get(key) as? Number ?: throw IllegalArgumentException("Failed requirement.")
    // Accepts only whole non-negative values that fit an Int: 3.0 passes as 3, 2.5 fails because
    // toInt gives 2, and 3e9 fails because toInt saturates.
    require(value.toDouble() == value.toInt().toDouble() && value.toInt() >= 0)
    return value.toInt()
}
