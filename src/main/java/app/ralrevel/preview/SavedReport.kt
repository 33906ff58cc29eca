/*
 * Holds one saved_report row: each property matches a column created by SavedReportMigration, in
 * the same order, and previous_target is nullable because its column alone lacks NOT NULL.
 */
package app.ralrevel.preview

/**
 * Data-class equality compares the ByteArray properties by reference, so two rows with equal bytes
 * still differ.
 */
data class SavedReport(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray,
    val period: String,
    val start_day: String,
    val end_day: String,
    val through: Long,
    val zone: String,
    val language: String,
    val created_at: Long,
    val state: String,
    val owner_id: ByteArray,
    val source_revision: ByteArray,
    val snapshot_json: ByteArray,
    val plan_json: ByteArray,
    val result_hash: ByteArray,
    val prepared_days: Long,
    val uploaded_parts: Long,
    val current_slide: Long,
    val viewed: Boolean,
    val ack_pending: Boolean,
    val cancel_pending: Boolean,
    val retry_id: ByteArray,
    val clarifications_json: ByteArray,
    val previous_id: ByteArray,
    val error_code: ByteArray,
    val server_version: ByteArray,
    val source_changed: Boolean,
    val previous_target: ByteArray?,
    val previous_status: String,
    val previous_depth: Long,
    val document_status: String,
    val document: ByteArray,
)
