/*
 * Recovers a settings zone change whose outbox put was retired as invalid, once the code can show
 * it was a lone automatic zone edit, and re-authors it as a new rule step. Each field bit is taken
 * from its position in SettingsStore.fields, and the masks built from those bits drive every patch
 * check. recoverRetiredAutomaticZone gathers entity, intent, patch and outbox facts into a
 * RetiredAutoZoneCandidate and checks them with provenRetiredAutoZone. When that passes, it picks
 * the effective cut with nextRolloverCut, writes the new document, patch and pending intent, then
 * supersedes the retired generation and prepares the outbox. JSON instants are objects holding
 * seconds "s" and nanos "n".
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

internal object ZoneCorrection {
    /**
     * Each bit is 1 shifted by the field's index in SettingsStore.fields, so these masks follow
     * the store's field order.
     */
    val ZONE_BIT = 1L shl SettingsStore.fields.indexOf("zone")
    val ROLLOVER_BIT = 1L shl SettingsStore.fields.indexOf("rollover")
    val PREFS_RAW_BIT = 1L shl SettingsStore.fields.indexOf("preferencesRaw")
    val RULE_BIT = 1L shl SettingsStore.fields.indexOf("rule")
    val EFFECTIVE_BIT = 1L shl SettingsStore.fields.indexOf("effective")
    val AUTHORED_BIT = 1L shl SettingsStore.fields.indexOf("authored")
    /**
     * These are the fields a rule step changes together; preferencesRaw is outside the group.
     */
    val RULE_MASK = ZONE_BIT or ROLLOVER_BIT or RULE_BIT or EFFECTIVE_BIT or AUTHORED_BIT
    /**
     * zone belongs to both this mask and RULE_MASK, so a zone patch counts as both portable and
     * rule-changing.
     */
    val PORTABLE_MASK = SettingsStore.fields.indices.filter {
        SettingsStore.fields[it] in setOf("appearance", "theme", "language", "effectiveLanguage", "zone")
    }.fold(0L) { out, bit -> out or (1L shl bit) }
    /**
     * An automatic zone patch may set only these two bits.
     */
    val AUTO_ZONE_ALLOWED_MASK = ZONE_BIT or PREFS_RAW_BIT
    val PORTABLE_PREF_KEYS = setOf(
        "appearanceJson",
        "themeMode",
        "languageTag",
        "effectiveLanguageTag",
        "timeZoneId",
    )

    /**
     * True only for a non-empty string that ZoneId.of parses; both region IDs and fixed offsets
     * pass.
     */
    fun validDayZone(zone: String?) = !zone.isNullOrEmpty() && try { ZoneId.of(zone); true } catch (e: Exception) { false }

    /**
     * Orders (seconds, nanos) pairs by seconds first, then by nanos.
     */
    private fun cmpInstant(a: Pair<Long, Int>, b: Pair<Long, Int>): Int = if (a.first != b.first) a.first.compareTo(b.first) else a.second.compareTo(b.second)
    /**
     * An unchanged zone and rollover must match the current rule and effective exactly. A change
     * must raise rule by exactly 1, with effective at or after authored and strictly after any
     * current effective.
     */
    fun validServerRuleStep(current: RuleStepSnapshot, candidate: RuleStepSnapshot): Boolean {
        if (candidate.rule < 1) return false
        if (candidate.rollover == current.rollover && candidate.zone == current.zone) return candidate.rule == current.rule && candidate.effective == current.effective
        val effective = candidate.effective ?: return false
        val authored = candidate.authored ?: return false
        return candidate.rule == current.rule + 1 && cmpInstant(effective, authored) >= 0 && (current.effective == null || cmpInstant(effective, current.effective) > 0)
    }

    // First rollover hour strictly after the latest of authored time, last session end and prior effective time.
    fun nextRolloverCut(zone: ZoneId, hour: Int, authored: Instant, lastSessionEndSec: Long, priorEffectiveSec: Long?): Instant {
        // A null prior effective counts as 0, so it never raises the floor.
        val floorSec = maxOf(authored.epochSecond, lastSessionEndSec, priorEffectiveSec ?: 0L)
        val source = Instant.ofEpochSecond(floorSec).atZone(zone)
        val sameDay = source.toLocalDate().atTime(hour, 0).atZone(zone).toInstant()
        // In UTC with hour 6, a floor of 05:30 gives 06:00 the same day, while a floor of exactly
        // 06:00 gives 06:00 the next day. A rollover hour that falls in a DST gap is shifted
        // forward by java.time.
        return if (sameDay.epochSecond > floorSec) sameDay else source.toLocalDate().plusDays(1).atTime(hour, 0).atZone(zone).toInstant()
    }

    // A patch touching any rule field covers the whole rule group; portable patches leave the raw preferences out.
    fun freezeOverlapMask(diffSinceBase: Long, diffSinceIntentBase: Long, localDoneMask: Long, patchMask: Long): Long {
        // For example, a patch with only ZONE_BIT grows to the full RULE_MASK.
        val replayPatches = if (patchMask and RULE_MASK != 0L) patchMask or RULE_MASK else patchMask
        // Changes since the intent base count only for bits not already marked in localDoneMask.
        val raw = diffSinceBase or (diffSinceIntentBase and localDoneMask.inv())
        // zone is portable, so a zone patch also drops PREFS_RAW_BIT even when the caller set it.
        return raw and (if (patchMask and PORTABLE_MASK != 0L) replayPatches and PREFS_RAW_BIT.inv() else replayPatches)
    }

    /**
     * Every check must pass. The canonical settings must still be the bootstrap zone at rule 1
     * with no effective time, and the retired intent must be a put based on revision 0.
     */
    fun provenRetiredAutoZone(c: RetiredAutoZoneCandidate, expectedSettingsId: String): Boolean {
        if (c.mode != "new" || c.canonicalRev <= 0 || c.canonicalDeleted || c.canonicalZone == null) return false
        if (c.canonicalZone != c.bootstrapZone || c.canonicalRule != 1 || c.canonicalHasEffective) return false
        if (c.intentStatus != "retired" || c.intentAction != "put" || c.intentBaseRev != 0L || c.intentSeq == null) return false
        // The patch must include zone and no bit outside zone and preferencesRaw.
        if (c.patchMask and ZONE_BIT == 0L || c.patchMask and AUTO_ZONE_ALLOWED_MASK.inv() != 0L) return false
        if (c.earlierZonePatchExists || c.laterConflictingOrRuleSettingsExists) return false
        val zone = c.desiredZone ?: return false
        // The desired zone must differ from the canonical one and be valid, and the desired
        // document must still be an untransitioned rule 1.
        if (zone == c.canonicalZone || !validDayZone(zone) || !c.desiredUntransitionedRule1) return false
        if (c.outboxState != "retired" || c.outboxError != "invalid" || c.outboxEntityId != expectedSettingsId || c.outboxAction != "put") return false
        val baseRev = c.outboxBaseRev ?: return false
        // The retired request's base revision must fall between 1 and the current canonical
        // revision.
        if (baseRev < 1 || baseRev > c.canonicalRev) return false
        // An inline body is optional. If it is present, it must carry the same zone and also be an
        // untransitioned rule 1.
        return !c.outboxInlinePresent || c.outboxInlineZone == zone && c.outboxInlineUntransitionedRule1
    }

    /**
     * org.json isNull is also true for a missing key, so a missing rollover becomes null and a
     * missing rule becomes 0.
     */
    fun snapshotOf(b: JSONObject) = RuleStepSnapshot(b.nullable("zone"), if (b.isNull("rollover")) null else b.getInt("rollover"), b.optInt("rule", 0), parseJsonInstant(b, "effective"), parseJsonInstant(b, "authored"))
    /**
     * A null or missing effective passes, but any authored key fails, even a null one.
     */
    fun isUntransitionedRule1(b: JSONObject): Boolean = b.optInt("rule", 0) == 1 && b.isNull("effective") && !b.has("authored")
    private fun parseJsonInstant(o: JSONObject, key: String): Pair<Long, Int>? {
        // Because optString stringifies values, "s" may be a number or a numeric string; anything
        // else gives null.
        if (!o.has(key) || o.isNull(key)) return null; val object_ = o.optJSONObject(key) ?: return null; val second = object_.optString("s", "").toLongOrNull() ?: return null
        // A missing "n" reads as -1, so the instant is rejected unless the nanos lie in
        // 0..999,999,999.
        val nanos = object_.optInt("n", -1); return if (nanos in 0..999_999_999) second to nanos else null
    }

    internal data class RetiredAutoZoneCandidate(
        val mode: String,
        val canonicalRev: Long,
        val canonicalDeleted: Boolean,
        val bootstrapZone: String?,
        val canonicalZone: String?,
        val canonicalRule: Int,
        val canonicalHasEffective: Boolean,
        val intentStatus: String,
        val intentAction: String,
        val intentBaseRev: Long,
        val intentSeq: Long?,
        val patchMask: Long,
        val earlierZonePatchExists: Boolean,
        val laterConflictingOrRuleSettingsExists: Boolean,
        val desiredZone: String?,
        val desiredUntransitionedRule1: Boolean,
        val outboxState: String?,
        val outboxError: String?,
        val outboxEntityId: String?,
        val outboxAction: String?,
        val outboxBaseRev: Long?,
        val outboxInlinePresent: Boolean,
        val outboxInlineZone: String?,
        val outboxInlineUntransitionedRule1: Boolean,
    )

    data class RuleStepSnapshot(val zone: String?, val rollover: Int?, val rule: Int, val effective: Pair<Long, Int>?, val authored: Pair<Long, Int>?)

    fun recoverRetiredAutomaticZone(store: SettingsStore, mode: String, clock: () -> Instant): Boolean {
        val db = store.s; if (mode != "new") return false
        val id = SettingsStore.ID; val binary = id.uuid()
        /**
         * A missing entity row, a revision of 0 or less, or a deleted entity stops recovery.
         */
        val (rev, deleted) = db.query("SELECT rev,deleted FROM entity WHERE id=?", binary).use { c -> if (!c.moveToFirst()) return false; c.getLong(0) to (c.getInt(1) != 0) }
        if (rev <= 0 || deleted) return false
        /**
         * Only the newest retired settings intent is considered, and it must have a settings_patch
         * row for its generation.
         */
        val intent = db.query("SELECT i.generation,i.base_rev,i.action,i.status,i.seq,p.mask FROM personal_intent i JOIN settings_patch p USING(generation) WHERE i.id=? AND i.kind='settings' AND i.status='retired' ORDER BY i.generation DESC LIMIT 1", binary).use { c -> if (!c.moveToFirst()) return false; listOf(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), if (c.isNull(4)) null else c.getLong(4), c.getLong(5)) }
        val generation = intent[0] as Long; val baseRev = intent[1] as Long; val action = intent[2] as String; val status = intent[3] as String; val seq = intent[4] as Long?; val mask = intent[5] as Long
        if (seq == null) return false
        val current = store.native.read(binary, rev); val desired = store.native.read(binary, generation, true); val bootstrap = store.bootstrap()
        /**
         * Any older settings intent that is not superseded and touches zone blocks recovery.
         */
        val earlierZone = db.scalar("SELECT count(*) FROM settings_patch p JOIN personal_intent i USING(generation) WHERE i.kind='settings' AND i.generation<? AND i.status<>'superseded' AND (p.mask & ?)<>0", generation, ZONE_BIT) > 0L
        /**
         * A newer settings intent that is not superseded blocks recovery if it is in conflict,
         * retired, or touches any rule field.
         */
        val laterConflict = db.scalar("SELECT count(*) FROM settings_patch p JOIN personal_intent i USING(generation) WHERE i.kind='settings' AND i.generation>? AND i.status<>'superseded' AND (i.status IN ('conflict','retired') OR (p.mask & ?)<>0)", generation, RULE_MASK) > 0L
        val row = db.query("SELECT state,error,bytes FROM outbox WHERE seq=?", seq).use { c -> if (!c.moveToFirst()) return false; Triple(c.getString(0), if (c.isNull(1)) null else c.getString(1), c.getBlob(2)) }
        /**
         * Outbox bytes are read as UTF-8 JSON; a parse failure returns false without making any
         * change.
         */
        val outbox = runCatching { JSONObject(row.third.toString(Charsets.UTF_8)) }.getOrElse { return false }
        val request = outbox.optJSONObject("body"); val inline = request?.optJSONObject("inline")
        val candidate = RetiredAutoZoneCandidate(mode, rev, deleted, bootstrap.nullable("zone"), current.nullable("zone"), current.optInt("rule", 0), !current.isNull("effective"), status, action, baseRev, seq, mask, earlierZone, laterConflict, desired.nullable("zone"), isUntransitionedRule1(desired), row.first, row.second, outbox.nullable("id"), outbox.nullable("action"), outbox.optString("baseRev", "").toLongOrNull(), inline != null, inline?.nullable("zone"), inline?.let { isUntransitionedRule1(it) } ?: false)
        if (!provenRetiredAutoZone(candidate, id)) return false

        // Re-author the zone change as a fresh rule step that takes effect at the next rollover.
        val zone = desired.getString("zone"); val rollover = current.optInt("rollover", 6)
        /**
         * The latest end_s across both session tables, or 0 when neither has rows, keeps the cut
         * after any recorded session.
         */
        val latest = db.scalar("SELECT coalesce(max(t),0) FROM (SELECT max(end_s) t FROM session UNION ALL SELECT max(end_s) FROM collector_session)")
        val now = clock(); val priorEffective = current.optJSONObject("effective")?.getString("s")?.toLong()
        val effective = nextRolloverCut(ZoneId.of(zone), rollover, now, latest, priorEffective)
        /**
         * next starts as a copy of current, so the later puts do not change current, which is
         * still needed for the patch difference.
         */
        val next = JSONObject(current.toString()).put("zone", zone); store.mergePortable(current, next, ZONE_BIT)
        next.put("rule", current.getInt("rule") + 1).put("effective", instant(effective)).put("authored", instant(now))
        db.insert("settings_rule_baseline", "singleton,zone,rollover,rule", listOf(1, zone, rollover, 1))

        /**
         * The new generation is one past the highest existing generation, which gives 1 on an
         * empty table.
         */
        val newGeneration = db.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        /**
         * The new intent depends on the newest settings intent that is still pending, prepared or
         * accepted, if there is one.
         */
        val dependency = db.query("SELECT generation FROM personal_intent WHERE kind='settings' AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1").use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        store.native.put(binary, newGeneration, next, true)
        db.insert("settings_patch", "generation,mask", listOf(newGeneration, SettingsStore.difference(current, next)))
        db.insert("personal_intent", "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq", listOf(newGeneration, binary, "settings", rev, dependency, 0, null, "put", "pending", null, null, null))
        /**
         * Blocked intents that waited on the retired generation are moved to the new one and
         * become pending. This runs after the insert, so the generation they now point to exists.
         */
        db.exec("UPDATE personal_intent SET dependency=?,status='pending' WHERE kind='settings' AND dependency=? AND status='blocked'", newGeneration, generation)
        /**
         * The status guard means only a still-retired row is superseded.
         */
        db.exec("UPDATE personal_intent SET status='superseded' WHERE generation=? AND status='retired'", generation)
        PersonalOutbox(PersonalStore(db, JSONObject())).prepare(); return true
    }
}
