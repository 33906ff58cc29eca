/*
 * Turns personal editors whose JSON body describes a goal into GoalRecord values, and builds a new
 * unsaved editor for carrying a goal into a later range. The conversion drops any editor whose
 * start or end is missing or is not an ISO date. Other fields fall back to defaults.
 * classifyGoalEditors passes the records to GoalCalendar with the given day. mergeOneShotChatDraft
 * is a separate text helper that appends a prompt to a draft unless the draft already has it.
 */
package app.ralrevel.preview

import java.time.LocalDate
import org.json.JSONObject

/**
 * 將多數 entry 取非 null 值建立映射。
 *
 * @param transform 單一 entry 之值映射函式。
 */
private fun <K, V, R> Map<K, V>.mapValuesNotNull(transform: (Map.Entry<K, V>) -> R?): Map<K, R> =
    buildMap {
        for (entry in this@mapValuesNotNull) {
            // Entries whose transform gives null are skipped, so the result can have fewer keys
            // than the source.
            val nv = transform(entry) ?: continue
            put(entry.key, nv)
        }
    }

/**
 * 將一次性 prompt 合併至草稿；保留既有內容並在空草稿時直接採用 incoming。
 *
 * @param existingText 現有草稿字串。
 * @param incomingPrompt 外部欲附加之 prompt。
 */
fun mergeOneShotChatDraft(existingText: String, incomingPrompt: String): String {
    val incoming = incomingPrompt.trim()
    // A blank prompt returns the draft unchanged, including its whitespace.
    if (incoming.isEmpty()) return existingText
    if (existingText.isBlank()) return incoming
    // The check uses the trimmed prompt, so the same prompt arriving twice is not appended twice.
    if (existingText.contains(incoming)) return existingText
    // Example: draft "Hi  " and prompt " plan week " give "Hi\n\nplan week".
    return existingText.trimEnd() + "\n\n" + incoming
}

/**
 * 將 PersonalEditor 轉為 GoalRecord；start/end 無法解析時回傳 null。
 *
 * @param editor 目標編輯器。
 */
fun personalEditorToGoalRecord(editor: PersonalEditor): GoalRecord? {
    // getString throws on a missing key and parse throws on non-ISO text; runCatching turns both
    // into null, and the whole record is rejected.
    val start = runCatching { LocalDate.parse(editor.body.getString("start")) }.getOrNull() ?: return null
    val end = runCatching { LocalDate.parse(editor.body.getString("end")) }.getOrNull() ?: return null
    return GoalRecord(
        id = editor.id,
        text = editor.body.optString("text", ""),
        period = editor.body.optString("period", "WEEK"),
        start = start,
        end = end,
        completed = editor.body.optBoolean("completed", false),
        deleted = editor.deleted,
        status = editor.status,
        editor = editor,
    )
}

/**
 * 將一組 PersonalEditor 轉換為目標記錄並依當日分類。
 *
 * @param editors 多數編輯器集合。
 * @param currentDay 當日日期。
 */
fun classifyGoalEditors(editors: List<PersonalEditor>, currentDay: LocalDate): GoalsSnapshot {
    // Uses the same rules as personalEditorToGoalRecord, so editors with bad dates vanish from the
    // snapshot without an error.
    val records = editors.mapNotNull { editor ->
        GoalRecord(
            id = editor.id,
            text = editor.body.optString("text", ""),
            period = editor.body.optString("period", "WEEK"),
            start = runCatching { LocalDate.parse(editor.body.getString("start")) }.getOrNull() ?: return@mapNotNull null,
            end = runCatching { LocalDate.parse(editor.body.getString("end")) }.getOrNull() ?: return@mapNotNull null,
            completed = editor.body.optBoolean("completed", false),
            deleted = editor.deleted,
            status = editor.status,
            editor = editor,
        )
    }
    return GoalCalendar.classify(records, currentDay)
}

/**
 * @param source 結轉來源目標。
 * @param currentDay 當日日期。
 * @return 結轉後編輯器與其 body 基底。
 */
fun buildCarryOverGoal(source: GoalRecord, currentDay: LocalDate): Pair<PersonalEditor, JSONObject> {
    // The spec supplies the new text, period and date range; the id is built from the source id
    // together with that period and range.
    val spec = GoalCalendar.carryOverSpec(source, currentDay)
    val id = GoalCalendar.carryOverId(source.id, spec.period, spec.start, spec.end)
    // The body starts the copy as an uncompleted goal with cleared source fields.
    val body = json(
        "type" to "goal",
        "sourceKey" to null,
        "sourceRevision" to null,
        "text" to spec.text,
        "period" to spec.period,
        "start" to spec.start.toString(),
        "end" to spec.end.toString(),
        "completed" to false,
    )
    // Returns the editor at rev 0 and generation 0, with the same body also returned on its own as
    // the edit base.
    return PersonalEditor(id = id, kind = "goal", rev = 0L, generation = 0L, body = body) to body
}
