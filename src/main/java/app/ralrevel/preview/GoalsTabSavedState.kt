package app.ralrevel.preview

import org.json.JSONObject

/**
 * process death 시 GoalsTab 진입 상태 보존.
 *
 * 마이그레이션 = JSONObject key 기반 — 새 필드 = 미존재 시 기본값 fallback. 옛 필드 = 새 Kotlin 코드가 무시.
 */
data class GoalsTabSavedState(
    /** detail view 노출 중인 Goal.id (null = 일반 탭) */
    val detailGoalId: String? = null,
    /** 노출 중인 폼 mode (null = 보이지 않음) */
    val formMode: String? = null,
    /** Edit 모드 시 편집 대상 Goal.id */
    val formId: String? = null,
    val formNewBody: String? = null,
    val formOpenCustomDates: Boolean = false,
    /** 저장된 draft 의 소유자 */
    val formDraftOwner: String? = null,
    /** 폼 draft 의 JSON 직렬화 문자열 */
    val formDraftJson: String? = null,
    /** 사후문서 history 접힘 상태 */
    val showPast: Boolean = false,
    /** 사후문서 카테고리 필터 (기본 "ALL") */
    val pastFilter: String = "ALL",
    /** 삭제된 goal 노출 여부 */
    val showDeleted: Boolean = false,
    /** 보고 있는 story id (null = 일반 탭) */
    val viewingStoryId: String? = null,
) {
    /**
     * JSON 직렬화. 모든 필드 포함 = 마이그레이션 시 새 필드 추가 = 기본값 fallback (decode 패턴).
     */
    fun encode(): String = canonical(json(
        "detailGoalId" to detailGoalId,
        "formMode" to formMode,
        "formId" to formId,
        "formNewBody" to formNewBody,
        "formOpenCustomDates" to formOpenCustomDates,
        "formDraftOwner" to formDraftOwner,
        "formDraftJson" to formDraftJson,
        "showPast" to showPast,
        "pastFilter" to pastFilter,
        "showDeleted" to showDeleted,
        "viewingStoryId" to viewingStoryId,
    ))

    companion object {
        /**
         * JSON 역직렬화. 잘못된 형식 = 기본값 fallback (graceful).
         *
         * 새 필드 추가 시 = JSONObject `optX` 분기 1줄 = 기존 JSON 가 새 필드 missing 시 default 적용.
         */
        fun decode(raw: String): GoalsTabSavedState {
            // Blank input, such as nothing saved yet, goes straight to defaults without building a
            // JSONObject.
            if (raw.isBlank()) return GoalsTabSavedState()
            // Any parse or conversion failure throws away the whole saved state and returns all
            // defaults, so one bad field never gives a half-restored tab.
            return runCatching {
                // JSONObject throws if raw is not a JSON object; runCatching catches that and
                // falls back to defaults.
                val obj = JSONObject(raw)
                // Each key is read on its own, so a key missing from older saved JSON leaves only
                // that field at its default: no pastFilter gives "ALL", no showPast gives false.
                GoalsTabSavedState(
                    detailGoalId = obj.nullable("detailGoalId")?.toString(),
                    formMode = obj.nullable("formMode")?.toString(),
                    formId = obj.nullable("formId")?.toString(),
                    formNewBody = obj.nullable("formNewBody")?.toString(),
                    formOpenCustomDates = obj.optBoolean("formOpenCustomDates", false),
                    formDraftOwner = obj.nullable("formDraftOwner")?.toString(),
                    formDraftJson = obj.nullable("formDraftJson")?.toString(),
                    showPast = obj.optBoolean("showPast", false),
                    pastFilter = obj.optString("pastFilter", "ALL"),
                    showDeleted = obj.optBoolean("showDeleted", false),
                    viewingStoryId = obj.nullable("viewingStoryId")?.toString(),
                )
            }.getOrElse { GoalsTabSavedState() }
        }
    }
}
