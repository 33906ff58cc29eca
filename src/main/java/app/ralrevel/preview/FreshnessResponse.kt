package app.ralrevel.preview

import org.json.JSONObject

/**
 * The decoded freshness report. [rev] and [head] arrive as decimal
 * strings and are decoded here, once.
 */
data class FreshnessResponse(
    val report: String,
    val rev: Long,
    val state: String,
    val reason: String?,
    val changed: String?,
    val checked: Int,
    val total: Int,
    val head: Long?,
    /** Decoded only when the key is present; null = none. */
    val carry: String? = null,
) {
    companion object {
        /**
         * Throws JSONException for a missing required key, and NumberFormatException when rev or a
         * present head is not a decimal within Long range.
         */
        fun of(j: JSONObject) = FreshnessResponse(
            report = j.getString("report"),
            rev = j.getString("rev").toLong(),
            state = j.getString("state"),
            reason = j.nullable("reason"),
            changed = j.nullable("changed"),
            checked = j.getInt("checked"),
            total = j.getInt("total"),
            head = j.nullable("head")?.toLong(),
            carry = if (j.has("carry")) j.nullable("carry") else null,
        )
    }
}
