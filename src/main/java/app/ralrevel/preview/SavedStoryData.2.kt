package app.ralrevel.preview

import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject

/**
 * Any thrown error, whether bad JSON, a missing required key or a failed check, yields Unsupported
 * rather than propagating.
 */
internal fun savedStoryData(kind: String, raw: String): SavedStoryData = runCatching {
    val data = JSONObject(raw)
    when (kind) {
        "number", "rhythm" -> SavedStoryData.Series(
            unit = data.optString("unit"),
            value = data.storyNumber("value"),
            values = data.storyRows("values"),
            daily = kind == "rhythm",
        )
        "comparison" -> SavedStoryData.Comparison(
            unit = data.getString("unit"),
            value = data.storyNumber("value"),
            comparison = data.storyRows("comparison"),
            values = data.storyRows("values"),
            knownDays = data.storyCount("knownDays"),
            totalDays = data.storyCount("totalDays"),
            previousKnownDays = data.storyCount("previousKnownDays"),
            previousTotalDays = data.storyCount("previousTotalDays"),
        )
        "calendar" -> SavedStoryData.Calendar(
            unit = data.getString("unit"),
            value = data.storyNumber("value"),
            // Every label must be an ISO date, otherwise the story is unsupported.
            values = data.storyRows("values").onEach { LocalDate.parse(it.label) },
            totalDays = data.storyCount("totalDays"),
        )
        "quote" -> SavedStoryData.Quote(
            text = data.getString("quote"),
            date = data.optString("date"),
            truncated = data.optBoolean("excerpt"),
        )
        "timeline" -> SavedStoryData.Timeline(
            entries = data.getJSONArray("entries").objects().map { entry ->
                StoryTimelineEntry(
                    id = entry.nullable("id"),
                    date = entry.getString("date"),
                    time = entry.optString("time"),
                    title = entry.optString("title"),
                    excerpt = entry.optString("text"),
                    truncated = entry.optBoolean("excerpt"),
                )
            },
        )
        else -> SavedStoryData.Unsupported
    }
}.getOrElse { SavedStoryData.Unsupported }

private fun JSONObject.storyNumber(key: String): StoryNumber? {
    // A missing key and a JSON null both mean no value.
    if (isNull(key)) return null
    val value = get(key) as? Number ?: throw IllegalArgumentException("Failed requirement.")
    // The text form is kept alongside the parsed Double.
    val text = value.toString()
    val parsed = text.toDouble()
    // Rejects infinite and NaN values, since NaN fails every comparison; for example a literal
    // 1e400 parses to Infinity and is refused.
    require(abs(parsed) <= Double.MAX_VALUE)
    return StoryNumber(text, parsed)
}

/**
 * A missing or non-array key gives no rows, but one bad row fails the whole story.
 */
private fun JSONObject.storyRows(key: String): List<StoryPoint> =
    optJSONArray(key)?.objects().orEmpty().map {
        StoryPoint(it.getString("label"), it.storyNumber("value"), it.nullable("mood"), it.optBoolean("weekend"))
    }

private fun JSONObject.storyCount(key: String): Int? {
    if (isNull(key)) return null
    val value = get(key) as? Number ?: throw IllegalArgumentException("Failed requirement.")
    // Accepts only whole, non-negative counts within Int range: 2.5 fails because 2.0 != 2.5, and
    // 3e9 fails because toInt clamps it to 2147483647.
    require(value.toDouble() == value.toInt().toDouble() && value.toInt() >= 0)
    return value.toInt()
}
