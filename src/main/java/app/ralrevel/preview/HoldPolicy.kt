package app.ralrevel.preview

/**
 * Decides which hold blocks a link and which operations a link state admits.
 * Precedence of holds: link-unreadable, replacement barrier, return barrier,
 * writer-observed, explicit pointer, replace-records, deletion state.
 */
object HoldPolicy {
    val LOCAL_STATE = setOf("review_visit", "memory_visit", "boundary_draft", "draft_memory_note", "draft_memory_link_set", "draft_memory_link", "draft_memory_tag", "memory_search")
    val CLOUD_TRANSPORT = setOf("outbox", "writer", "sync", "replica_lifecycle", "author_ref", "collector_ref", "source_ref")
    /**
     * Captures the table written by an INSERT, REPLACE, UPDATE or DELETE, skipping an OR clause
     * and one opening quote; "UPDATE OR IGNORE `Sync` SET x=1" yields Sync.
     */
    private val TARGET = Regex("^\\s*(?:INSERT(?:\\s+OR\\s+\\w+)?\\s+INTO|REPLACE\\s+INTO|UPDATE(?:\\s+OR\\s+\\w+)?|DELETE\\s+FROM)\\s+[`\"]?([A-Za-z_][A-Za-z0-9_]*)", RegexOption.IGNORE_CASE)

    /**
     * The first matching hold wins, in the documented precedence; null means nothing blocks the
     * link.
     */
    fun reason(link: LinkView, records: String, pointer: String?): String? = when {
        !link.readable -> "link_unreadable"
        link.barrier != null -> "replacement_${link.barrier.phase}"
        link.ret != null -> "return_${link.ret.phase}"
        link.observed != null -> "writer_observed"
        // A pointer hold is reported by its own text.
        pointer != null -> pointer
        records != "none" -> "replace_records"
        link.deletion == "pending" -> "deletion_pending"
        link.deletion == "deleted" -> "account_deleted"
        // Any other non-null deletion value is treated as unreadable.
        link.deletion != null -> "link_unreadable"
        else -> null
    }
    /**
     * Whether an operation of the given [purpose] may run for this link state.
     * Unknown purposes are never admitted.
     */
    fun admits(purpose: String, link: LinkView, records: String, pointer: String?, journal: String?): Boolean {
        // reason stops at the return hold, so staging and return check the lower-precedence holds
        // separately through returnBlocked.
        val fresh = reason(link, records, pointer)
        val barrier = link.barrier
        val ret = link.ret
        val trusted = link.deletion == null
        return when (purpose) {
            // Either a committed, unobserved replacement barrier with a matching
            // journal, or a staging-phase return barrier that nothing else blocks.
            "staging" -> link.readable && trusted && (barrier?.phase == "committed" &&
                link.observed == null && journal in setOf("committed", "hydrating", "verified") ||
                barrier == null && ret != null && ret.phase in ReturnBarrier.STAGING &&
                fresh == "return_${ret.phase}" && returnBlocked(records, pointer) == null)
            "observe" -> link.readable && trusted && ret == null
            "backup" -> trusted && (fresh == null || link.readable &&
                barrier?.phase == "prepare" && link.observed == null && journal == "backup")
            "return" -> link.readable && trusted && barrier == null && ret != null && ret.phase in ReturnBarrier.REQUESTING &&
                fresh == "return_${ret.phase}" && returnBlocked(records, pointer) == null
            "identity" -> fresh == null
            "settlement" -> link.readable && trusted && barrier?.phase == "prepare" &&
                link.observed == null && journal == "holding"
            "replacement" -> link.readable && trusted && ret == null && (barrier != null || fresh == null)
            "deletion" -> fresh == "deletion_pending"
            "ordinary" -> fresh == null
            else -> false
        }
    }
    /** The hold that blocks a return, ignoring the link's own state. */
    fun returnBlocked(records: String, pointer: String?): String? =
        pointer ?: (records.takeIf { it != "none" }?.let { "replace_records" })
    /** True for any named table outside the cloud transport set. */
    fun localDiary(table: String?): Boolean {
        // Null is never local; the membership test is case-sensitive, so pass a lowercased name as
        // target returns.
        return table != null && table !in CLOUD_TRANSPORT
    }
    fun target(sql: String): String? = TARGET.find(sql)?.groupValues?.get(1)?.lowercase()
}
