/*
 * Holds one stored record together with its revision, timing, source fields, author-set override
 * values, legacy values and acceptance status. It also derives a string key from the raw id bytes
 * and builds the smaller HealthGrouping.Original view from a subset of these fields.
 */
package app.ralrevel.preview

import app.ralrevel.preview.calc.MealDetails
import java.time.Instant

/**
 * The generated equals and hashCode compare the ByteArray fields (id, author, legacyTime,
 * legacyTitle) by reference, so two instances holding equal bytes in separate arrays are not
 * equal.
 */
data class CoreMember(
    val id: ByteArray,
    val rev: Long,
    val kind: String,
    val start: Instant,
    val end: Instant?,
    val origin: String?,
    val pkg: String?,
    val device: String?,
    val exerciseType: Int?,
    val deleted: Boolean,
    val entityHidden: Boolean,
    val modified: Instant?,
    val author: ByteArray?,
    val authorRev: Long?,
    val authorChanged: Instant?,
    val authorTime: Boolean,
    val authorStart: Instant?,
    val authorEnd: Instant?,
    val authorHidden: Boolean?,
    val titleSource: Boolean,
    val textSource: Boolean,
    val exerciseSet: Boolean,
    val authorEnergy: Double?,
    val authorMeters: Double?,
    val mealSet: Boolean,
    val authorMeal: MealDetails?,
    val authorPending: Boolean,
    val legacyTime: ByteArray?,
    val legacyTimeChanged: Instant?,
    val legacyStart: Instant?,
    val legacyEnd: Instant?,
    val legacyTitle: ByteArray?,
    val legacyTitleChanged: Instant?,
    val sourceEnergy: Double?,
    val sourceMeters: Double?,
    val sourceMeal: MealDetails?,
    val status: String?,
    val accepted: Boolean,
    ) {
    /**
     * A getter with no backing field, so uuid() runs again on every access.
     */
    val key: String get() = id.uuid()

    /** Grouping view of this member; a "HEALTH_CONNECT" origin marks it as a Health Connect record. */
    fun original(): HealthGrouping.Original =
        HealthGrouping.Original(
            key, kind, start, end, origin == "HEALTH_CONNECT",
            pkg, exerciseType, deleted,
            )
}
