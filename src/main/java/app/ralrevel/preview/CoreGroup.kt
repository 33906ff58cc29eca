package app.ralrevel.preview

import app.ralrevel.preview.calc.MealDetails
import java.time.Instant

/** A group of members plus its rollup values. */
data class CoreGroup(
    val members: List<CoreMember>,
    val representative: CoreMember,
    val author: CoreMember?,
    val start: Instant,
    val end: Instant?,
    val hidden: Boolean,
    val deleted: Boolean,
    val legacyTitle: ByteArray?,
    val timeCorrected: Boolean,
    val energy: Double?,
    val meters: Double?,
    val meal: MealDetails?,
) {
    val grouped get() = members.size > 1

    /** Sync status for the group (priority: conflict > retired > pending > synced). */
    val status: String
        get() {
            val present = members.mapNotNull { it.status }
            // Members with null status are ignored; if none report conflict, retired or pending,
            // the group is synced.
            return listOf("conflict", "retired", "pending").firstOrNull { it in present } ?: "synced"
        }

    /**
     * A null end counts as start; the check excludes until but includes from.
     */
    fun visible(from: Instant, until: Instant): Boolean =
        !hidden && !deleted && start < until && (end ?: start) >= from
}
