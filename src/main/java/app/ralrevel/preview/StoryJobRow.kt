package app.ralrevel.preview

/**
 * Row of the `story_job` table; `acked` is stored as an integer flag.
 */
data class StoryJobRow(
    val id: String,
    val owner: String,
    val installation: String,
    val scope: String,
    val period: String,
    val start_day: String,
    val end_day: String,
    val body: String,
    val status: String,
    val error: String?,
    val prepared: Int,
    val total: Int,
    val report_id: String?,
    val report_rev: Long?,
    val previous: String?,
    val acked: Int,
    val retry: String,
    val process: String,
    val created_ms: Long,
    val updated_ms: Long,
)
