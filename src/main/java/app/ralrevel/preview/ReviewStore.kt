/*
 * Stores one day's review, made of a mood and a draft, as numbered generations. load rebuilds the
 * editor view from the stored entity plus its open patch intents. save checks the caller's copy
 * against a fresh load and queues a new intent. forFreeze rebases a queued patch onto the current
 * revision or marks it as a conflict. Each patch carries a bit mask of the fields it touches, with
 * bit positions set by the fields list.
 */
package app.ralrevel.preview

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

class ReviewStore(val s: NativeStore) {
    val native = ReviewNative(s)

    /**
     * Fails on a day that isn't an ISO date. For each field, canonical holds the newest done
     * generation touching it, and pending holds the newest open generation above that. status
     * follows the last open intent that counted. With canonicalOnly both scans are skipped, so
     * status stays synced and the body is the stored one.
     */
    fun load(day: String, canonicalOnly: Boolean = false) = s.readSnapshot {
        LocalDate.parse(day); val id = id(day); val idBytes = id.uuid()
        val (baseGeneration, deleted) = s.query("SELECT rev,deleted FROM entity WHERE id=?", idBytes).use {
            if (it.moveToFirst()) it.getLong(0) to (it.getInt(1) != 0) else 0L to false
        }
        val canonical = LongArray(2)
        // Example: intent 7 done with mask 3 and intent 9 pending with mask 1 give canonical [7,7]
        // and pending [9,0], so only mood is overlaid.
        if(!canonicalOnly) s.query("SELECT coalesce(max(CASE WHEN p.mask&1<>0 THEN i.generation END),0),coalesce(max(CASE WHEN p.mask&2<>0 THEN i.generation END),0) FROM personal_intent i JOIN review_patch p USING(generation) WHERE i.id=? AND i.status='done'", idBytes).use {
            check(it.moveToFirst()); repeat(fields.size){f->canonical[f]=it.getLong(f) }
        }
        val pending=LongArray(fields.size); var status="synced"; var statusGeneration=0L
        if(!canonicalOnly) s.query("SELECT i.generation,i.status,p.mask FROM personal_intent i JOIN review_patch p USING(generation) WHERE i.id=? AND i.status NOT IN ('done','superseded') ORDER BY i.generation", idBytes).use {
            while(it.moveToNext()){val g=it.getLong(0); var matched=false; val mask=it.getLong(2); repeat(fields.size){f->if(mask and (1L shl f)!=0L&&g>canonical[f]){pending[f]=g;matched=true}};if(matched){status=it.getString(1);statusGeneration=g}}
        }
        val mood=pending[fields.indexOf("mood")];val draft=pending[fields.indexOf("draft")]
        // proof is true only for a live stored entity with no pending draft; it goes to both the
        // size check and the base read.
        val proof=baseGeneration!=0L&&!deleted&&draft==0L
        val bytes=when{draft>0->native.draftBytes(idBytes,draft,true);proof->native.draftBytes(idBytes,baseGeneration,false);else->0L}
        // A total above 268435456 bytes aborts the load before any body is read.
        if(bytes>268435456L)error("review_aggregate_bytes")
        val body=if(baseGeneration!=0L&&!deleted)native.read(idBytes,baseGeneration,"dayReview",false,proof) else empty(day)
        if(mood>0)body.put("mood",native.dayMood(idBytes,mood,true));if(draft>0)body.put("draft",native.dayDraft(idBytes,draft,true))
        ReviewEditor(id,baseGeneration,statusGeneration,body,status)
    }

    /**
     * Both loads share one snapshot, so the overlaid body and canonicalBody describe the same
     * state.
     */
    fun comparison(day:String)=s.readSnapshot{load(day).copy(canonicalBody=load(day,true).body)}

    fun save(expected: ReviewEditor, input: org.json.JSONObject, confirmed: Boolean = false) = s.transaction {
        val day = input.getString("day"); val latest = load(day)
        // Any change since the caller's load, including a new open intent, rejects the save.
        if (expected.rev != latest.rev || expected.generation != latest.generation || expected.body.canonical() != latest.body.canonical()) error("stale_review")
        val blocked = latest.status in setOf("conflict", "retired", "blocked")
        if (blocked && !confirmed) error("stale_review")
        val id = latest.id.uuid()
        // Example: expected mood GOOD with input mood LOW and an equal draft gives 1. A blocked
        // review also ORs in every open intent's mask.
        val changed = (if (blocked) s.query("SELECT p.mask FROM review_patch p JOIN personal_intent i USING(generation) WHERE i.id=? AND i.status NOT IN ('done','superseded')", id).use { var mask = 0L; while (it.moveToNext()) mask = mask or it.getLong(0); mask } else 0L) or difference(expected.body, input)
        if (changed != 0L || blocked) {
            // When blocked, the fields named by the dropped intents come from input, and the rest
            // come from the stored body.
            val desired = patch(if (blocked) load(day, true).body else latest.body, input, changed)
            require(desired.nullable("mood") in listOf(null,"GREAT","GOOD","OKAY","LOW","BAD","AWFUL"))
            if (blocked) {
                // Intents already prepared or accepted can't be superseded, so the save fails
                // instead.
                if (s.scalar("SELECT count(*) FROM personal_intent WHERE id=? AND status IN ('prepared','accepted')", id) != 0L) error("review_in_flight")
                s.exec("UPDATE personal_intent SET status='superseded' WHERE id=? AND status NOT IN ('done','superseded')", id)
            }
            // Generations are numbered across all ids, not per day.
            val generation = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
            // This links the new intent to the newest open intent for this day. After superseding
            // none remain, so it is null.
            val dependency = s.query("SELECT generation FROM personal_intent WHERE id=? AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1", id).use { if (it.moveToFirst()) it.getLong(0) else null }
            native.put(id, generation, desired, true)
            s.insert("review_patch", "generation,mask", listOf(generation, changed))
            s.insert("personal_intent", "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq", listOf(generation, id, "dayReview", latest.rev, dependency, 0, null, "put", "pending", null, null, null))
            PersonalOutbox(PersonalStore(s, JSONObject())).prepare()
        }
        // The day's visit rows are cleared on every successful save, even when nothing changed.
        s.exec("DELETE FROM review_visit WHERE day=?", day)
    }

    /**
     * Rebases generation gen, written against base, onto the entity's current revision. getString
     * throws when the stored body has no day.
     */
    @Throws(JSONException::class)
    fun forFreeze(base: Long, gen: Long, id: ByteArray): Pair<Long, org.json.JSONObject>? {
        val intended = native.read(id, gen, "dayReview", true)
        val day = intended.getString("day")
        val current = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        val target = maxOf(base, current)
        val oldBody = if (base == 0L) empty(day) else native.read(id, base, "dayReview")
        val concurrentBody = if (target == 0L) empty(day) else native.read(id, target, "dayReview")
        val mask = s.scalar("SELECT mask FROM review_patch WHERE generation=?", gen)
        // Only fields changed concurrently and touched by this patch can conflict, and equal
        // values on both sides pass. Example: base mood GOOD, current LOW and intended OKAY with
        // mask 1 marks the intent as a conflict; intended LOW passes.
        val conflict = difference(oldBody, concurrentBody) and mask
        fields.indices.forEach { f ->
            if (conflict and (1L shl f) != 0L && concurrentBody.opt(fields[f]).canonical() != intended.opt(fields[f]).canonical()) {
                s.exec("UPDATE personal_intent SET status='conflict' WHERE generation=? AND status='pending'", gen)
                return null
            }
        }
        // Returns the revision to write against and the concurrent body with only the masked
        // fields replaced.
        return target to patch(concurrentBody, intended, mask)
    }

    companion object {
        /**
         * Index order fixes each field's bit (mood 1, draft 2). This must match the literal masks
         * in load's SQL and its two-slot array.
         */
        val fields = listOf("mood", "draft")
        fun id(day: String): String = "day-review:$day".importedId()
        fun empty(day: String) = json("type" to "dayReview", "day" to day, "mood" to null, "draft" to null, "sourceRevision" to null)
        fun difference(a: org.json.JSONObject, b: org.json.JSONObject): Long {
            // Sets bit f for each field whose canonical form differs between a and b.
            var mask = 0L; fields.forEachIndexed { f, name -> if (a.opt(name).canonical() != b.opt(name).canonical()) mask = mask or (1L shl f) }; return mask
        }
        fun patch(base: org.json.JSONObject, desired: org.json.JSONObject, mask: Long): org.json.JSONObject {
            // Copying base through its string form leaves the caller's object unchanged.
            // desired.get throws if a masked field is absent.
            val result = org.json.JSONObject(base.toString()); fields.forEachIndexed { f, name -> if (mask and (1L shl f) != 0L) result.put(name, desired.get(name)) }; return result
        }
    }
}
