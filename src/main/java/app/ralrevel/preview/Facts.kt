/*
 * Holds mutable facts gathered about one record: sets, counters, flags, running minimum and
 * maximum instants, and nested data classes for typed sections. Fields start empty, null, false or
 * at sentinel bounds, and nothing here checks or combines them.
 */
package app.ralrevel.preview

import java.math.BigInteger

class Facts {
    val refs = ArrayList<Triple<String, String, String>>()
    /**
     * Starts at -1, below any non-negative value, so the first larger value seen replaces it.
     */
    var maxComponent = -1
    val encodings = HashSet<String>()
    var day: String? = null
    var start: BInstant? = null
    var end: BInstant? = null
    /**
     * The minimum starts with Long.MAX_VALUE as its first component and the maximum with
     * Long.MIN_VALUE, so the first instant compared replaces both. If no instant ever arrives, the
     * minimum stays greater than the maximum.
     */
    var childMin = BInstant(Long.MAX_VALUE, 0)
    var childMax = BInstant(Long.MIN_VALUE, 0)
    var negative = false
    var nonFinite = false
    var nullAt = false
    var routePoints = 0L
    /**
     * Uses the same sentinel bounds as childMin and childMax.
     */
    var routeMin = BInstant(Long.MAX_VALUE, 0)
    var routeMax = BInstant(Long.MIN_VALUE, 0)
    var points = 0L
    var atMin = BInstant(Long.MAX_VALUE, 0)
    var atMax = BInstant(Long.MIN_VALUE, 0)
    var pkg: String? = null
    val apps = HashSet<String>()
    /**
     * BigInteger lets this running total grow past the Long range without overflowing.
     */
    var appNanos: BigInteger = BigInteger.ZERO
    var hasChild = false
    var duplicateApp = false
    var device: String? = null
    val estimateIds = HashSet<String>()
    var badEstimate = false
    var badChild = false
    var reportSources = 0
    var reportSlides = 0
    var reportClarifications = 0
    var reportForeignSource = false
    var settings: SettingsFacts? = null
    val settingsRows = ArrayList<Any>()
    var health = false
    var override: OverrideFacts? = null
    var comment: CommentFacts? = null
    var commentParent: String? = null
    var boundary: BoundaryFacts? = null
    var badValue = false
    var authorStart: BInstant? = null
    var authorEnd: BInstant? = null
    var authorTimed = false
    var authorTarget: String? = null
    var userField: UserField? = null
    var badGoal = false
    var badTarget = false

    /**
     * As data classes, these sections compare by value, so two sections with equal fields are
     * equal.
     */
    data class SettingsFacts(val zone: String?, val rollover: Int?, val rule: Int, val groupSimilar: Boolean?, val mode: String, val sources: String)
    data class OverrideFacts(val target: String, val start: BInstant?, val end: BInstant?)
    data class CommentFacts(val target: String, val sourceRevision: Long, val context: String?, val day: String)
    data class BoundaryFacts(val day: String, val start: BInstant, val end: BInstant, val zone: String, val rule: Int, val mode: String?)
    data class UserField(val target: String, val field: String, val ok: Boolean, val revision: Long?, val context: Boolean)
}
