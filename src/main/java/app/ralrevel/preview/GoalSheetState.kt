package app.ralrevel.preview

/**
 * 目標表單之狀態分類。
 *
 * @property ACTIVE_OPEN 進行中目標。
 * @property COMPLETED 已完成。
 * @property PAST_UNCLOSED 區間已過而尚未收尾之目標。
 * @property FUTURE 範圍尚未開始。
 * @property DELETED 已刪除。
 */
enum class GoalSheetState {
    /**
     * Declaration order fixes each state's ordinal and the order of entries.
     */
    ACTIVE_OPEN,
    COMPLETED,
    PAST_UNCLOSED,
    FUTURE,
    DELETED,
}
