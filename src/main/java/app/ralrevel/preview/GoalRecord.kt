package app.ralrevel.preview

import java.time.LocalDate

/**
 * 預覽側「目標」記錄，由 [PersonalEditor] body 解析而來。
 *
 * @property id 目標 id（取自編輯器）。
 * @property text 目標本文。
 * @property period 週期字串（預設 WEEK）。
 * @property start 起日。
 * @property end 迄日。
 * @property completed 是否已完成目標。
 * @property deleted 是否已標記刪除（取自編輯器）。
 * @property status 編輯器狀態字串，預設 "synced"。
 * @property editor 來源編輯器；可為 `null`。
 */
data class GoalRecord(
    val id: String,
    val text: String,
    val period: String,
    val start: LocalDate,
    val end: LocalDate,
    val completed: Boolean,
    val deleted: Boolean,
    val status: String = "synced",
    val editor: PersonalEditor? = null,
)
