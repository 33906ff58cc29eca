/*
 * Keeps the journal settings as a canonical entity row plus a queue of locally authored patches,
 * and merges them into one editable body. bootstrap reads the synced context blob that supplies
 * defaults, and load layers each still-open patch over the canonical row field by field using bit
 * masks. save and adoptLocalZone validate edits, stamp a new day rule when rollover or zone
 * changes, and enqueue a pending intent and patch for the outbox. forFreeze later replays a patch
 * onto the newest canonical row and marks it conflict when a concurrently changed field disagrees.
 * Mask bits are indexes into the fields list, which ties together the patch table, the overlay and
 * the merge helpers.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/**
 * clock is injected so the cut and authored timestamps can be controlled; it defaults to
 * Instant.now.
 */
class SettingsStore(val s: NativeStore, private val clock: () -> Instant = Instant::now) {
    val native = SettingsNative(s)
    /**
     * Runs inside a read snapshot so the length query and every chunk read see the same blob.
     */
    fun bootstrap(): JSONObject = s.readSnapshot {
        // With no sync row the query returns nothing, so a default context is returned instead of
        // failing: system zone, rollover hour 6 and a 180-second threshold.
        val length = s.query("SELECT length(CAST(context AS BLOB)) FROM sync").use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: return@readSnapshot json("zone" to java.time.ZoneId.systemDefault().id, "sourceMode" to "unknown", "sources" to org.json.JSONArray(), "dayRule" to 1, "rolloverHour" to 6, "appThresholdSeconds" to 180)
        check(length in 0L..2_097_152L) { "settings_context_bytes" }
        // SQL substr is 1-based, so each slice starts at offset + 1. A 70000-byte blob is read as
        // 32768, 32768 and 4464 bytes, and any slice that comes back shorter fails the size check.
        val size = length.toInt(); val bytes = ByteArray(size); var offset = 0
        // The context blob is read in slices of at most 32768 bytes.
        while (offset < size) { val n = minOf(32768, size - offset); val chunk = s.query("SELECT substr(CAST(context AS BLOB),?,?) FROM sync", offset + 1, n).use { c -> check(c.moveToFirst()); c.getBlob(0) }; check(chunk.size == n); chunk.copyInto(bytes, offset); offset += n }
        // The bytes are decoded as UTF-8 and parsed; malformed JSON throws from the JSONObject
        // constructor.
        JSONObject(String(bytes, Charsets.UTF_8)) }
    /**
     * Builds the body used when no canonical revision exists. Rollover, threshold, mode, sources,
     * rule and zone come from bootstrap with its defaults, and every key of SettingsNative.texts
     * after the first is set to JSON null.
     */
    fun empty(): JSONObject = bootstrap().let { b -> json("type" to "settings", "sourceKey" to null, "groupSimilar" to null, "rollover" to b.optInt("rolloverHour", 6), "threshold" to b.optInt("appThresholdSeconds", 180), "sourceMode" to b.optString("sourceMode", "unknown"), "sources" to b.optJSONArray("sources"), "calendarIds" to org.json.JSONArray(), "names" to org.json.JSONArray(), "rule" to b.optInt("dayRule", 1), "effective" to null).apply { SettingsNative.texts.drop(1).forEach { put(it, JSONObject.NULL) }; put("zone", b.optString("zone", java.time.ZoneId.systemDefault().id)) } }

    /**
     * With canonicalOnly the result is the canonical row at rev, or empty when rev is 0, with
     * generation 0 and no overlay.
     */
    fun load(canonicalOnly: Boolean = false): SettingsEditor = s.readSnapshot<SettingsEditor> {
        val id = uuid(ID); val rev = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        if (canonicalOnly) return@readSnapshot SettingsEditor(rev, 0L, if (rev == 0L) empty() else native.read(id, rev))
        // outside[f] ends as the newest generation of a done patch that touched field f; open
        // patches at or below it are ignored for that field.
        val outside = LongArray(fields.size)
        s.query("SELECT p.generation,p.mask FROM settings_patch p JOIN personal_intent i USING(generation) WHERE i.status='done'").use { c -> while (c.moveToNext()) for (f in fields.indices) if ((c.getLong(1) and (1L shl f)) != 0L) outside[f] = maxOf(outside[f], c.getLong(0)) }
        val latest = LongArray(fields.size); var generation = 0L; var status = "synced"
        // Open intents are walked oldest first, so latest[f] ends at the newest open generation
        // touching f; generation and status come from the last intent that contributed any field.
        // Example: a done patch 5 and open patches 4 and 7 all touching rollover give outside=5
        // and latest=7, so patch 4 is skipped.
        s.query("SELECT i.generation,i.status,p.mask FROM personal_intent i JOIN settings_patch p USING(generation) WHERE i.status NOT IN ('done','superseded') ORDER BY i.generation").use { c -> while (c.moveToNext()) { val g = c.getLong(0); val mask = c.getLong(2); var touched = false; for (f in fields.indices) if ((mask and (1L shl f)) != 0L && g > outside[f]) { latest[f] = g; touched = true }; if (touched) { generation = g; status = c.getString(1) } } }
        // lanes are the distinct generations that supply at least one field; generated is every
        // key except those an overlay replaces, which are the only keys read from the canonical
        // row.
        val lanes = fields.indices.map { latest[it] }.filter { it > 0 }.distinct().sorted(); val generated = SettingsNative.keys - fields.filterIndexed { i, _ -> latest[i] > 0 }.toSet()
        // Each stored revision is checked against SettingsNative.MAX before any of it is read.
        if (rev > 0L && native.hydration(id, rev, false) > SettingsNative.MAX) error("settings_bytes")
        lanes.forEach { if (native.hydration(id, it, true) > SettingsNative.MAX) error("settings_bytes") }
        var keep = generated
        val canonicalSize = if (rev == 0L) 0L else native.bytesOf(id, rev, false, keep)
        val overlaySize = lanes.sumOf { generation -> val mask = fields.filterIndexed { i, _ -> latest[i] == generation }.toSet(); native.bytesOf(id, generation, true, mask) }
        // Only the sizes of the fields actually read are summed, and above 4 MiB the load fails
        // before any body is built.
        if (canonicalSize + overlaySize > 4_194_304L) error("settings_aggregate_bytes")
        val body = if (rev == 0L) empty() else native.readFields(id, rev, false, keep)
        // A lane contributes only the fields for which it is the newest generation, so each
        // overlaid field is written by exactly one lane.
        lanes.forEach { generation -> val mask = fields.filterIndexed { i, _ -> latest[i] == generation }.toSet(); val patch = native.readFields(id, generation, true, mask); for (k in mask) body.put(k, patch.get(k)) }
        SettingsEditor(rev, generation, body, status)
    }
    /**
     * Both loads run in one snapshot, which keeps the merged body and the canonical body
     * consistent with each other.
     */
    fun comparison(): SettingsEditor = s.readSnapshot { load().copy(canonicalBody = load(true).body) }
    /**
     * This is an optimistic check: the caller's editor must match the freshly loaded rev,
     * generation and canonical body, otherwise stale_settings. Editing over a conflict, retired or
     * blocked intent also needs confirmed.
     */
    fun save(expected: SettingsEditor, input: JSONObject, confirmed: Boolean = false) { s.transaction { val current = load(); if (expected.rev != current.rev || expected.generation != current.generation || canonical(expected.body) != canonical(current.body)) error("stale_settings"); val conflict = current.status in setOf("conflict", "retired", "blocked"); if (conflict && !confirmed) error("stale_settings")
        // On a confirmed conflict, every field claimed by any open patch is taken from input,
        // because those patches are superseded below.
        var changed = if (conflict) s.query("SELECT p.mask FROM settings_patch p JOIN personal_intent i USING(generation) WHERE i.status NOT IN ('done','superseded')").use { c -> var mask = 0L; while (c.moveToNext()) mask = mask or c.getLong(0); mask } else 0L
        // Nothing is written when the input matches what the caller saw and no conflict needs
        // resolving.
        changed = changed or difference(expected.body, input); if (changed == 0L && !conflict) return@transaction
        // A conflict rebases on the canonical body instead of the merged one. Rollover must be 0
        // to 12; a value out of range throws IllegalArgumentException with the localized message.
        val base = if (conflict) load(true).body else current.body; var next = patch(base, input, changed); next.nullable("rollover")?.let { val n = it.toInt(); if (n !in 0..12) throw IllegalArgumentException("Час перехода: 0–12"); next.put("rollover", it.toInt()) }
        next.nullable("threshold")?.let { val n = it.toInt(); if (n !in 0..86400) throw IllegalArgumentException("Порог: 0–86400 секунд"); next.put("threshold", it.toInt()) }
        // ZoneId.of is called only so that an unknown zone id throws.
        next.nullable("zone")?.let { ZoneId.of(it) }
        // Changing rollover or zone starts a new rule at the first old-rule rollover strictly
        // after cutoff, which is the latest of the last session end, now and the current effective
        // start. Example: a cutoff of 07:30 local with hour 6 gives 06:00 that day, which is not
        // after cutoff, so the cut moves to 06:00 the next day. The rule in force before the edit
        // is saved as the baseline.
        if (listOf("rollover", "zone").any { canonical(next.opt(it)) != canonical(base.opt(it)) }) { val zone = ZoneId.of(base.nullable("zone") ?: bootstrap().getString("zone")); val hour = base.optInt("rollover", 6); val last = s.scalar("SELECT coalesce(max(t),0) FROM (SELECT max(end_s) t FROM session UNION ALL SELECT max(end_s) FROM collector_session)"); val now = clock(); val cutoff = maxOf(last, now.epochSecond, base.optJSONObject("effective")?.getString("s")?.toLong() ?: 0L); val point = Instant.ofEpochSecond(cutoff).atZone(zone); var cut = point.toLocalDate().atTime(hour, 0).atZone(zone).toInstant(); if (cut.epochSecond <= cutoff) cut = point.toLocalDate().plusDays(1).atTime(hour, 0).atZone(zone).toInstant(); s.insert("settings_rule_baseline", "singleton,zone,rollover,rule", listOf(1, current.body.nullable("zone") ?: bootstrap().getString("zone"), current.body.optInt("rollover", 6), current.body.getInt("rule"))); next.put("rule", base.getInt("rule") + 1).put("effective", instant(cut)).put("authored", instant(now)) }
        // mergePortable gets next as both base and body, so preferencesRaw is rebuilt from next
        // itself. A confirmed conflict refuses while any settings intent is prepared or accepted,
        // and otherwise supersedes all open settings intents.
        if (difference(base, next) == 0L && !conflict) return@transaction; mergePortable(next, next, difference(base, next)); if (conflict) { if (confirmed) { if (s.scalar("SELECT count(*) FROM personal_intent WHERE kind='settings' AND status IN ('prepared','accepted')") != 0L) error("Check failed."); s.exec("UPDATE personal_intent SET status='superseded' WHERE kind='settings' AND status NOT IN ('done','superseded')") } else error("stale_settings") }
        // A new generation is one past the highest existing one across all intent kinds.
        val g = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        // The dependency points at the newest settings intent still in flight, or is null when
        // there is none.
        val dep = s.query("SELECT generation FROM personal_intent WHERE kind='settings' AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1").use { if (it.moveToFirst()) it.getLong(0) else null }
        val id = uuid(ID)
        // The desired body is stored under the new generation, and the patch records exactly the
        // fields that differ from base; then the outbox is asked to prepare.
        native.put(id, g, next, true); s.insert("settings_patch", "generation,mask", listOf(g, difference(base, next))); s.insert("personal_intent", "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq", listOf(g, id, "settings", current.rev, dep, 0, null, "put", "pending", null, null, null)); PersonalOutbox(PersonalStore(s, JSONObject())).prepare() } }

    /**
     * Returns false without writing when freezing is not allowed or no sync context exists.
     */
    fun adoptLocalZone(mode: String, localZone: String): Boolean = s.transaction<Boolean> {
        if (!s.freezeAllowed() || s.scalar("SELECT count(*) FROM sync") == 0L) return@transaction false
        val id = uuid(ID); val zoneBit = 1L shl fields.indexOf("zone")
        val rev = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // zoneTouched counts every non-superseded patch that ever claimed zone, done ones
        // included.
        val zoneTouched = s.scalar("SELECT count(*) FROM settings_patch p JOIN personal_intent i USING(generation) WHERE (p.mask & ?)<>0 AND i.status<>'superseded'", zoneBit) > 0L
        val editor = load()
        // When adoptsLocalZone declines, the result of ZoneCorrection.recoverRetiredAutomaticZone
        // is returned instead.
        if (!adoptsLocalZone(mode, rev, zoneTouched, editor.body.nullable("zone"), localZone)) return@transaction ZoneCorrection.recoverRetiredAutomaticZone(this, mode, clock)
        check(ZoneCorrection.validDayZone(localZone)) { "settings_zone" }
        // The string round trip copies the body, so editor.body stays unchanged for the mask
        // computed next.
        val next = JSONObject(editor.body.toString()).put("zone", localZone)
        mergePortable(editor.body, next, difference(editor.body, next))
        val g = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        val dep = s.query("SELECT generation FROM personal_intent WHERE kind='settings' AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1").use { if (it.moveToFirst()) it.getLong(0) else null }
        // This repeats the enqueue steps of save with the canonical rev as base_rev; no rule stamp
        // is added here.
        native.put(id, g, next, true); s.insert("settings_patch", "generation,mask", listOf(g, difference(editor.body, next))); s.insert("personal_intent", "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq", listOf(g, id, "settings", rev, dep, 0, null, "put", "pending", null, null, null)); PersonalOutbox(PersonalStore(s, JSONObject())).prepare()
        true
    }

    /**
     * checkNotNull throws IllegalStateException when forFreeze returns null.
     */
    fun prepared(base: Long, gen: Long): JSONObject = checkNotNull(forFreeze(base, gen)).second

    /** Freeze-path merge; null when the canonical row changed a field the patch claims (the intent is then marked conflict). */
    fun forFreeze(base: Long, gen: Long): Pair<Long, JSONObject>? {
        val id = uuid(ID)
        val rev = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // The patch is applied onto whichever is newer, the current canonical rev or the base
        // passed in.
        val canon0 = rev.coerceAtLeast(base)
        val current = if (base == 0L) empty() else native.read(id, base)
        val canon = if (canon0 == 0L) empty() else native.read(id, canon0)
        val desired = native.read(id, gen, true); val mask = s.scalar("SELECT mask FROM settings_patch WHERE generation=?", gen)
        // Falls back to base when the intent row is missing.
        val baseRev = s.query("SELECT base_rev FROM personal_intent WHERE generation=?", gen).use { if (it.moveToFirst()) it.getLong(0) else base }
        val prefix = if (baseRev == base) current else if (baseRev == 0L) empty() else native.read(id, baseRev)
        // hidden collects the fields of done settings intents older than gen whose result revision
        // lies past baseRev. It is only computed when canon has moved beyond baseRev.
        val hidden = if (canon0 > baseRev) s.query("SELECT p.mask FROM settings_patch p JOIN personal_intent i USING(generation) WHERE i.kind='settings' AND i.status='done' AND i.generation<? AND coalesce(i.result_rev,0)>?", gen, baseRev).use { c -> var acc = 0L; while (c.moveToNext()) acc = acc or c.getLong(0); acc } else 0L
        val overlap = ZoneCorrection.freezeOverlapMask(difference(current, canon), difference(prefix, canon), hidden, mask)
        // A field counts as a conflict only when it overlaps and its canonical value also differs
        // from the desired one. The status change applies only to a pending intent.
        if (overlap != 0L) for (f in fields.indices) if ((overlap and (1L shl f)) != 0L && canonical(canon.opt(fields[f])) != canonical(desired.opt(fields[f]))) { inWriteTx { s.exec("UPDATE personal_intent SET status='conflict' WHERE generation=? AND status='pending'", gen) }; return null }
        val result = patch(canon, desired, mask); mergePortable(canon, result, mask)
        // A result that changes rollover or zone in a step that ZoneCorrection rejects from canon
        // gets its rule restamped against the canonical row.
        if (canon0 > 0L && listOf("rollover", "zone").any { canonical(result.opt(it)) != canonical(canon.opt(it)) } && !ZoneCorrection.validServerRuleStep(ZoneCorrection.snapshotOf(canon), ZoneCorrection.snapshotOf(result))) {
            // For a desired body that isUntransitionedRule1 accepts, the baseline uses the
            // result's zone and hour with rule 1; otherwise it uses canon's zone, hour and rule.
            val retired = ZoneCorrection.isUntransitionedRule1(desired)
            val zone = (if (retired) result.nullable("zone") else canon.nullable("zone")) ?: bootstrap().getString("zone"); val hour = if (retired) result.optInt("rollover", 6) else canon.optInt("rollover", 6); val rule = if (retired) 1 else canon.getInt("rule")
            val last = s.scalar("SELECT coalesce(max(t),0) FROM (SELECT max(end_s) t FROM session UNION ALL SELECT max(end_s) FROM collector_session)"); val now = clock()
            val r = ZoneCorrection.nextRolloverCut(ZoneId.of(zone), hour, now, last, canon.optJSONObject("effective")?.getString("s")?.toLong())
            // rule becomes canon's rule plus one, and mask2 widens the patch mask to cover the
            // restamped fields.
            result.put("rule", canon.getInt("rule") + 1).put("effective", instant(r)).put("authored", instant(now)); val mask2 = difference(canon, result) or mask
            // The desired rows for this generation are deleted from the four detail tables before
            // native.put writes the new result.
            inWriteTx { s.insert("settings_rule_baseline", "singleton,zone,rollover,rule", listOf(1, zone, hour, rule)); listOf("desired_settings_source", "desired_settings_calendar", "desired_settings_name", "desired_journal_settings").forEach { s.exec("DELETE FROM $it WHERE id=? AND rev=?", id, gen) }; native.put(id, gen, result, true); s.exec("UPDATE settings_patch SET mask=? WHERE generation=?", mask2, gen) }
        }
        // Returns the revision the result was built on together with the merged body.
        return canon0 to result }
    /**
     * Reuses the caller's transaction when one is open, otherwise opens one.
     */
    private fun <T> inWriteTx(block: () -> T): T = if (s.db.inTransaction()) block() else s.transaction(block)
    /**
     * The first query enforces the budget of 1024 distinct packages and 262144 total length. LIMIT
     * 1025 lets one extra row reveal an overflow, and live_core_event origin is matched as UTF-8
     * bytes.
     */
    fun sourceCatalog(): List<String> = s.readSnapshot { s.query("SELECT count(*),coalesce(sum(length(package)),0) FROM (SELECT package FROM source WHERE origin='HEALTH_CONNECT' AND package IS NOT NULL UNION SELECT source_package FROM live_core_event WHERE origin=? AND source_package IS NOT NULL LIMIT 1025)", "HEALTH_CONNECT".toByteArray(Charsets.UTF_8)).use { c -> check(c.moveToFirst()); if (c.getLong(0) > 1024L || c.getLong(1) > 262_144L) error("source_catalog_budget") }
        val out = s.query("SELECT package FROM source WHERE origin='HEALTH_CONNECT' AND package IS NOT NULL UNION SELECT source_package FROM live_core_event WHERE origin=? AND source_package IS NOT NULL LIMIT 1025", "HEALTH_CONNECT".toByteArray(Charsets.UTF_8)).use { c -> buildSet { while (c.moveToNext()) add(c.getBlob(0).toString(Charsets.UTF_8)) } }.toMutableSet()
        // Health Connect packages named in the bootstrap sources and the loaded body's sources are
        // added, then the budget is checked again in UTF-8 bytes on the final set.
        listOf(bootstrap(), load().body).forEach { body -> body.optJSONArray("sources")?.objects()?.filter { it.getString("origin") == "HEALTH_CONNECT" }?.forEach { d -> d.nullable("package")?.let(out::add) } }
        if (out.size > 1024 || out.sumOf { it.toByteArray(Charsets.UTF_8).size } > 262_144) error("source_catalog_budget")
        out.sorted() }
    /**
     * The bootstrap context is returned unchanged until a canonical revision or an open patch
     * exists; after that the merged body overrides it.
     */
    fun context(): JSONObject = s.readSnapshot { val editor = load(); bootstrap().also { if (editor.rev != 0L || editor.generation != 0L) { val b = editor.body
        // In overrides mode, each body source replaces any bootstrap source with the same package,
        // origin and device and is appended; other modes replace the list outright.
        if (b.getString("sourceMode") == "overrides") { val sources = it.optJSONArray("sources")?.objects().orEmpty().toMutableList(); b.getJSONArray("sources").objects().forEach { s -> sources.removeAll { x -> x.nullable("package") == s.nullable("package") && x.getString("origin") == s.getString("origin") && x.nullable("device") == s.nullable("device") }; sources.add(s) }; it.put("sources", org.json.JSONArray().also { a -> sources.forEach(a::put) }) }
        else it.put("sources", b.getJSONArray("sources"))
        it.put("names", b.getJSONArray("names")).put("settingsRev", editor.rev.toString()).put("sourceMode", b.getString("sourceMode"))
        // Body keys are renamed to context keys, and fields that are JSON null keep the bootstrap
        // value.
        listOf("zone" to "zone", "rollover" to "rolloverHour", "threshold" to "appThresholdSeconds", "rule" to "dayRule", "groupSimilar" to "groupSimilar", "calendarMode" to "calendarSelection", "calendarIds" to "calendarIds").forEach { (from, to) -> if (!b.isNull(from)) it.put(to, b.get(from)) } } } }
    companion object {
        val ID = importedId("journal-settings")
        /**
         * A field's index is its bit in every mask, including masks stored in settings_patch, so
         * reordering or inserting entries changes what stored masks mean.
         */
        val fields = listOf("groupSimilar", "rollover", "threshold", "sourceMode", "sourceRaw", "sources", "calendarMode", "calendarRaw", "calendarIds", "namesRaw", "names", "preferencesRaw", "appearance", "theme", "language", "effectiveLanguage", "zone", "rule", "effective", "authored")
        /** Bit mask of the fields whose canonical values differ between the two settings bodies. */
        fun difference(a: JSONObject, b: JSONObject): Long = fields.foldIndexed(0L) { i, m, k -> if (canonical(a.opt(k)) != canonical(b.opt(k))) m or (1L shl i) else m }
        /** Copy of the base with the fields selected by the mask taken from the desired body. */
        fun patch(base: JSONObject, desired: JSONObject, mask: Long): JSONObject = JSONObject(base.toString()).also { next -> fields.forEachIndexed { i, k -> if ((mask and (1L shl i)) != 0L) next.put(k, desired.get(k)) } }
    }

    /**
     * Keeps preferencesRaw in step with the portable fields set in mask: base supplies the
     * starting preferences and body the new values.
     */
    internal fun mergePortable(base: JSONObject, body: JSONObject, mask: Long) {
        // Each portable field maps to its key inside preferencesRaw, and only fields whose bit is
        // set are rewritten.
        val lanes = listOf("appearance" to "appearanceJson", "theme" to "themeMode", "language" to "languageTag", "effectiveLanguage" to "effectiveLanguageTag", "zone" to "timeZoneId").filter { (mask and (1L shl fields.indexOf(it.first))) != 0L }
        if (lanes.isEmpty()) return
        // A missing or empty preferencesRaw starts from an empty object; unparseable JSON in base
        // or body ends the merge with body left unchanged.
        val prefs = base.nullable("preferencesRaw").let { if (it.isNullOrEmpty()) JSONObject() else runCatching { JSONObject(it) }.getOrNull() ?: return }
        body.nullable("preferencesRaw").takeUnless { it.isNullOrEmpty() }?.let { raw -> (runCatching { JSONObject(raw) }.getOrNull() ?: return).let { incoming -> incoming.keys().forEach { key ->
            // Non-portable keys the base lacks are carried over; portable ones come only from the lanes below.
            if (key !in ZoneCorrection.PORTABLE_PREF_KEYS && !prefs.has(key)) prefs.put(key, incoming.get(key)) } } }
        // A JSON-null field removes its key; any other value is copied.
        lanes.forEach { (lane, key) ->
            if (body.isNull(lane)) prefs.remove(key) else prefs.put(key, body.get(lane)) }
        body.put("preferencesRaw", prefs.toString()) }
}
