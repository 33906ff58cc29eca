/*
 * Keeps memory notes and their link sets as versioned JSON in NativeStore, layering locally queued
 * edits (personal_intent rows with desired_ copies) over the synced entity revisions. load builds
 * a MemoryEditor from the newest open intent or, failing that, the synced copy. save reloads
 * inside a transaction, fails with "stale_memory" unless the caller's MemoryEditor still matches,
 * and queues a pending intent at the next global generation. forFreeze later checks that intent
 * against the synced revisions and yields the content to send, while recoverRetired and
 * followUpDelete re-queue work for notes without a synced revision. visit and writeVisit keep one
 * unsaved form per note in draft_ slots 0 (base) and 1 (edited), and that base feeds save's
 * staleness check.
 */
package app.ralrevel.preview

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MemoryStore(val s: NativeStore) {
    companion object {
        /**
         * Used as the links id when the note has no memory_link_set row (see canonicalLinks).
         */
        fun linksId(id: String): String = importedId("memory-links:$id")

        fun canonicalLinks(s: NativeStore, id: String): Pair<String, Long> {
            // LIMIT 2 is enough to detect a second distinct link set, which the check below turns
            // into a "memory_link_identity" failure rather than picking one.
            val ids = s.query("SELECT DISTINCT id FROM memory_link_set WHERE note=? LIMIT 2", id.uuid())
                .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getBlob(0)) } }
            check(ids.size <= 1) { "memory_link_identity" }
            // No link set row: fall back to the id from linksId with revision 0, which load treats
            // as having no synced links.
            val canonical = ids.firstOrNull() ?: return linksId(id) to 0L
            val revision = s.query("SELECT rev FROM entity WHERE id=?", canonical).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
            return canonical.uuid() to revision
        }

        // Union of both link lists, deduplicated by target and relation; canonical entries win.
        fun mergeLinks(canonical: JSONObject, local: JSONObject): JSONObject {
            val array = JSONArray()
            val seen = HashSet<String>()
            for (item in canonical.getJSONArray("links").objects() + local.getJSONArray("links").objects()) {
                // Items without a target are keyed by targetKey, e.g. targetKey "a" with relation
                // "cites" gives the key "key:a|cites".
                val target = item.nullable("target") ?: "key:${item.nullable("targetKey")}"
                if (seen.add("$target|${item.getString("relation")}")) array.put(JSONObject(item.toString()))
            }
            // Kept items are copied through their JSON text and the result is a copy of canonical,
            // so neither input is modified.
            return JSONObject(canonical.toString()).put("links", array)
        }

        fun intentLinks(s: NativeStore, generation: Long): ByteArray =
            s.query("SELECT links_id FROM memory_intent WHERE generation=?", generation).use {
                // Fails with IllegalStateException when the generation has no memory_intent row;
                // each intent written by this class inserts one next to its personal_intent row.
                check(it.moveToFirst())
                it.getBlob(0)
            }

        /**
         * Default body for a note with no readable version: day is today's local date, updatedAt
         * is "0" and tags are empty.
         */
        fun empty(id: String): JSONObject = json(
            "type" to "memoryNote", "sourceKey" to null,
            "title" to "", "text" to "", "evidence" to null,
            "day" to LocalDate.now().toString(), "updatedAt" to "0",
            "originalDeleted" to false, "category" to "UNCLASSIFIED",
            "scope" to "UNSPECIFIED", "validity" to "CURRENT",
            "sourceId" to null, "sourceTarget" to null,
            "sourceStatus" to "none", "sourceRevision" to null,
            "textKey" to null, "rawTagsJson" to null, "sourceContext" to null,
            "tags" to JSONArray()
        )

        fun emptyLinks(id: String): JSONObject = json(
            "type" to "memoryLinks", "note" to id,
            "links" to JSONArray()
        )
    }

    val native = MemoryNative(s)
    /**
     * Synced revision of an entity, or 0 when no entity row exists; 0 is read throughout as "never
     * synced".
     */
    private fun rev(id: ByteArray): Long = s.query("SELECT rev FROM entity WHERE id=?", id).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    /**
     * Runs in one read snapshot so note, links, intent and deletion state come from the same
     * moment. With canonicalOnly the open intent is ignored and only synced entities are read, as
     * save and forFreeze need when comparing with the synced base.
     */
    fun load(id: String, canonicalOnly: Boolean = false): MemoryEditor = s.readSnapshot {
        val note = id.uuid()
        val (linksId, linksRev) = canonicalLinks(s, id)
        val canonicalRev = rev(note)
        // The newest open intent (not done or superseded) wins; its generation selects the
        // desired_ copies read below.
        val intent = if (canonicalOnly) null else s.query(
            "SELECT generation,status,action FROM personal_intent WHERE id=? AND kind='memoryNote' AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1",
            note
        ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getString(2)) else null }
        val intentGeneration = intent?.first ?: 0L
        // An open intent's desired copy takes precedence over the synced entity.
        val side = if (intent == null) "" else "desired_"
        // The version read is the intent generation when an intent is open, otherwise the synced
        // revision; 0 there means nothing is stored, so the default body is used.
        val body = if ((if (intent == null) canonicalRev else intentGeneration) == 0L) empty(id)
        else native.read(note, if (intent == null) canonicalRev else intentGeneration, "memoryNote", side)
        val intentLinksId = intent?.let { intentLinks(s, intentGeneration) }
        var links = when {
            intentLinksId != null -> native.read(intentLinksId, intentGeneration, "memoryLinks", side)
            linksRev != 0L -> native.read(linksId.uuid(), linksRev, "memoryLinks")
            else -> emptyLinks(id)
        }
        // When the intent's links were written under a different link set id than the current
        // canonical one, the synced links are merged in and win on duplicate target and relation.
        if (intentLinksId != null && intentLinksId.uuid() != linksId && linksRev > 0)
            links = mergeLinks(native.read(linksId.uuid(), linksRev, "memoryLinks"), links)
        // Only evaluated with an open intent: the newest open delete or restore at or below that
        // generation decides the flag; otherwise the entity's deleted column is used, false when
        // there is no entity row.
        val deletion = intent?.let {
            s.query(
                "SELECT action FROM personal_intent WHERE id=? AND kind='memoryNote' AND generation<=? AND action IN ('delete','restore') AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1",
                note, intentGeneration
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }
        val deleted = when (deletion) {
            "delete" -> true
            "restore" -> false
            else -> s.query("SELECT deleted FROM entity WHERE id=?", note).use {
                it.moveToFirst() && it.getInt(0) != 0
            }
        }
        // Status is the open intent's status, or "synced" when there is none; save treats
        // conflict, retired and blocked as needing confirmation.
        MemoryEditor(id, canonicalRev, intentGeneration, linksRev, body, links, deleted, intent?.second ?: "synced", linksId)
    }

    /**
     * Queues a pending delete at the next generation that depends on generation gen in both
     * dependency columns, reusing gen's links id and writing body and links as desired_ copies
     * with base columns 0. intentLinks fails before anything is written if gen has no
     * memory_intent row.
     */
    fun followUpDelete(gen: Long, id: ByteArray, body: JSONObject, links: JSONObject) {
        val next = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        val linksId = intentLinks(s, gen)
        native.put(id, next, body, "desired_")
        native.put(linksId, next, links, "desired_")
        s.insert(
            "memory_intent",
            "generation,links_id,links_base",
            listOf(next, linksId, 0L)
        )
        s.insert(
            "personal_intent",
            "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
            listOf(next, id, "memoryNote", 0L, gen, 0L, gen, "delete", "pending", null, null, null)
        )
    }

    /**
     * expected must be the MemoryEditor the caller last loaded or that visit rebuilt; any
     * difference in revisions, generation, link set id, deleted flag or canonical body and links
     * fails with "stale_memory" and nothing is written.
     */
    fun save(
        expected: MemoryEditor,
        b: JSONObject,
        links: JSONObject,
        action: String = "put",
        confirmed: Boolean = false
    ) {
        s.transaction {
            // Reloaded inside the transaction so the comparison and the new generation number see
            // the same state.
            var current = load(expected.id)
            val noteId = current.id.uuid()
            check(
                expected.rev == current.rev && expected.generation == current.generation &&
                    expected.linksRev == current.linksRev && expected.linksId == current.linksId &&
                    expected.deleted == current.deleted &&
                    canonical(expected.body) == canonical(current.body) &&
                    canonical(expected.links) == canonical(current.links)
            ) { "stale_memory" }
            // For put at least one of title and text must be non-blank; delete and restore skip
            // this rule.
            if (action == "put") require(
                !b.nullable("title").isNullOrBlank() || !b.nullable("text").isNullOrBlank()
            ) { "memory_empty" }
            require(action in setOf("put", "delete", "restore"))
            check(action != "put" || !current.deleted) { "memory_deleted" }
            // These limits apply to every action: at most 8 tags and 8 links, and each link needs
            // non-blank evidence.
            require(b.getJSONArray("tags").length() <= 8 && links.getJSONArray("links").length() <= 8) { "memory_manual_limits" }
            links.getJSONArray("links").objects().forEach { item -> require(!item.nullable("evidence").isNullOrBlank()) { "memory_link_evidence" } }
            // Conflict, retired and blocked notes need confirmed, otherwise the call fails as
            // stale. With it, other open intents are superseded, unless one is already prepared or
            // accepted, which fails with "memory_in_flight".
            val blocked = current.status in setOf("conflict", "retired", "blocked")
            check(!blocked || confirmed) { "stale_memory" }
            if (blocked) {
                check(s.scalar(
                    "SELECT count(*) FROM personal_intent WHERE id=? AND status IN ('prepared','accepted')",
                    noteId
                ) == 0L) { "memory_in_flight" }
                s.exec(
                    "UPDATE personal_intent SET status='superseded' WHERE id=? AND status NOT IN ('done','superseded','prepared','accepted')",
                    noteId
                )
                // Reload from synced entities only, because the superseded intents no longer apply
                // and the new intent is based on the synced revision.
                current = load(current.id, true)
            }
            // Generations are global across personal_intent: max plus one, so the first ever is 1.
            val gen = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
            // The newest in-flight intent for this note becomes the dependency, e.g. pending
            // generations 4 and 7 give 7; null when none, which always holds after the blocked
            // branch above.
            val dep = s.query(
                "SELECT generation FROM personal_intent WHERE id=? AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1",
                noteId
            ).use { if (it.moveToFirst()) it.getLong(0) else null }
            // A delete or restore of a note with no synced revision takes the newest non-empty
            // local content up to gen instead of current.body.
            val local = if (action == "put" || rev(noteId) != 0L) null else localContent(noteId, gen)
            val noteBody = when {
                // b is copied, and updatedAt is stamped with the current epoch milliseconds only
                // when sourceKey is null.
                action == "put" -> JSONObject(b.toString()).also { if (it.isNull("sourceKey")) it.put("updatedAt", System.currentTimeMillis().toString()) }
                local != null -> local.first
                else -> current.body
            }
            val linkBody = if (action == "put") links else local?.second ?: current.links
            native.put(noteId, gen, noteBody, "desired_")
            // Links go under the current link set id, and memory_intent records that id with the
            // synced links revision as base; forFreeze checks both later.
            native.put(current.linksId.uuid(), gen, linkBody, "desired_")
            s.insert("memory_intent", "generation,links_id,links_base", listOf(gen, current.linksId.uuid(), current.linksRev))
            s.insert("personal_intent", "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq", listOf(gen, noteId, "memoryNote", current.rev, dep, current.linksRev, dep, action, "pending", null, null, null))
            // Once queued, the draft and its memory_visit row are dropped so visit falls back to
            // load; the search index and outbox are then refreshed inside the same transaction.
            native.clearDraft(noteId)
            s.exec("DELETE FROM memory_visit WHERE id=?", noteId)
            MemorySearchIndex(s).refresh(noteId)
            PersonalOutbox(PersonalStore(s, JSONObject())).prepare()
        }
    }

    /**
     * Takes the bases recorded for intent gen: if the synced note revision, links revision or
     * links id moved since, the intent is marked conflict (only while pending) and null is
     * returned.
     */
    fun forFreeze(base: Long, linksBase: Long, gen: Long, id: ByteArray): MemoryFreeze? {
        val current = load(id.uuid(), true)
        val linksId = intentLinks(s, gen).uuid()
        return if (current.rev != base || current.linksRev != linksBase || current.linksId != linksId) {
            s.exec(
                "UPDATE personal_intent SET status='conflict' WHERE generation=? AND status='pending'",
                gen
            )
            null
        } else {
            val action = s.query(
                "SELECT action FROM personal_intent WHERE generation=?",
                gen
            ).use {
                check(it.moveToFirst())
                it.getString(0)
            }
            when {
                // put sends the desired_ copies written at gen.
                action == "put" -> MemoryFreeze(
                    native.read(id, gen, "memoryNote", "desired_"),
                    native.read(linksId.uuid(), gen, "memoryLinks", "desired_"),
                    linksId,
                    "put"
                )
                // With no synced revision, a delete or restore is sent as a put of the newest
                // local content, with the extra flag set true for delete.
                current.rev == 0L -> localContent(id, gen).let { (noteBody, linkBody) ->
                    MemoryFreeze(noteBody, linkBody, linksId, "put", action == "delete")
                }
                else -> MemoryFreeze(current.body, current.links, linksId, action)
            }
        }
    }

    /**
     * Picks the newest generation up to upTo whose desired note row at that generation has a
     * non-empty title or text, e.g. empty at 9 and non-empty at 6 with upTo 9 gives 6; with none
     * the default body and links are returned.
     */
    fun localContent(id: ByteArray, upTo: Long): Pair<JSONObject, JSONObject> {
        val generation = s.query(
            "SELECT i.generation FROM personal_intent i JOIN desired_memory_note n ON n.id=i.id AND n.rev=i.generation WHERE i.id=? AND i.kind='memoryNote' AND i.generation<=? AND (length(n.title)>0 OR length(n.text)>0) ORDER BY i.generation DESC LIMIT 1",
            id,
            upTo
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) }.firstOrNull() }
        return if (generation != null) native.read(id, generation, "memoryNote", "desired_") to
            native.read(intentLinks(s, generation), generation, "memoryLinks", "desired_")
        else empty(id.uuid()) to emptyLinks(id.uuid())
    }

    /**
     * Acts only on a retired note intent whose outbox payload was a delete or restore with baseRev
     * "0" while the note still has no synced revision, and returns silently otherwise;
     * JSONException comes from getString when action or baseRev is missing.
     */
    @Throws(JSONException::class)
    fun recoverRetired(seq: Long) {
        val row = s.query(
            "SELECT generation,id FROM personal_intent WHERE seq=? AND kind='memoryNote' AND status='retired'",
            seq
        ).use { if (it.moveToFirst()) it.getLong(0) to it.getBlob(1) else null } ?: return
        val (generation, id) = row
        val memory = s.query("SELECT bytes FROM outbox WHERE seq=?", seq).use {
            if (it.moveToFirst()) JSONObject(String(it.getBlob(0))).optJSONObject("memory") else null
        } ?: return
        if (memory.getString("action") !in setOf("delete", "restore") || memory.getString("baseRev") != "0") return
        if (rev(id) != 0L) return
        // If a later pending intent exists, those depending on this generation are detached and
        // rebased to 0; otherwise the same action is re-queued at the next generation with local
        // content up to the retired generation, its links id and no dependency.
        val activeLater = s.scalar(
            "SELECT count(*) FROM personal_intent WHERE id=? AND kind='memoryNote' AND generation>? AND status='pending'",
            id,
            generation
        ) > 0
        if (activeLater) s.exec(
            "UPDATE personal_intent SET dependency=NULL,profile_dependency=NULL,base_rev=0,profile_base=0 WHERE id=? AND kind='memoryNote' AND status='pending' AND (dependency=? OR profile_dependency=?)",
            id,
            generation,
            generation
        ) else {
            val next = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
            val oldLinks = intentLinks(s, generation)
            val (body, links) = localContent(id, generation)
            native.put(id, next, body, "desired_")
            native.put(oldLinks, next, links, "desired_")
            s.insert(
                "memory_intent",
                "generation,links_id,links_base",
                listOf(next, oldLinks, 0L)
            )
            s.insert(
                "personal_intent",
                "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
                listOf(
                    next, id, "memoryNote", 0L, null, 0L, null, memory.getString("action"),
                    "pending", null, null, null
                )
            )
        }
        // In both cases the retired intent is superseded and the search index refreshed.
        s.exec(
            "UPDATE personal_intent SET status='superseded' WHERE generation=? AND status='retired'",
            generation
        )
        MemorySearchIndex(s).refresh(id)
    }

    /**
     * Without a memory_visit row the form is the loaded state, with its body and links as both
     * base and edit.
     */
    fun visit(id: String): MemoryForm = s.readSnapshot {
        val note = id.uuid()
        val draft = s.query(
            "SELECT base_rev,base_generation,links_rev,deleted FROM memory_visit WHERE id=?",
            note
        ).use {
            if (it.moveToFirst()) listOf(it.getLong(0), it.getLong(1), it.getLong(2), it.getInt(3) != 0)
            else null
        } ?: return@readSnapshot load(id).let { MemoryForm(it, it.body, it.links) }
        // Stored drafts are capped at 256 MiB in total.
        check(
            native.size(note, 0, "memoryNote", "draft_") +
                native.size(note, 1, "memoryNote", "draft_") +
                native.size(note, 0, "memoryLinks", "draft_") +
                native.size(note, 1, "memoryLinks", "draft_") <= 256 * 1024 * 1024
        ) { "memory_visit_bytes" }
        val current = load(id)
        val baseBody = native.read(note, 0, "memoryNote", "draft_")
        var baseLinks = native.read(note, 0, "memoryLinks", "draft_")
        var draftLinks = native.read(note, 1, "memoryLinks", "draft_")
        // A draft saved when the links had no synced revision gets the synced links merged in once
        // they exist under an id other than the derived one, synced entries winning.
        if (draft[2] as Long == 0L && current.linksRev > 0 && current.linksId != linksId(id))
            draftLinks = mergeLinks(native.read(current.linksId.uuid(), current.linksRev, "memoryLinks"), draftLinks)
        // expected is rebuilt from the values stored with the draft, so save compares against that
        // older state and fails with "stale_memory" if the note changed since.
        val expected = current.copy(rev = draft[0] as Long, generation = draft[1] as Long, linksRev = draft[2] as Long, body = baseBody, links = baseLinks, deleted = draft[3] as Boolean)
        MemoryForm(expected, native.read(note, 1, "memoryNote", "draft_"), draftLinks)
    }

    /**
     * Stores one draft per note: slot 0 holds the expected base, slot 1 the edited body and links,
     * and memory_visit the expected revisions. The size check sums the UTF-8 bytes of the
     * canonical form of the four values against 268435456 (256 MiB), and clearDraft runs first so
     * earlier drafts are replaced.
     */
    fun writeVisit(f: MemoryForm) {
        s.transaction {
            var bytes = 0L
            listOf(f.expected.body, f.expected.links, f.body, f.links).forEach { value -> bytes += canonical(value).toByteArray().size }
            check(bytes <= 256 * 1024 * 1024) { "memory_visit_bytes" }
            val noteId = f.expected.id.uuid()
            native.clearDraft(noteId)
            native.put(noteId, 0L, f.expected.body, "draft_")
            native.put(noteId, 0L, f.expected.links, "draft_")
            native.put(noteId, 1L, f.body, "draft_")
            native.put(noteId, 1L, f.links, "draft_")
            s.exec(
                "INSERT OR REPLACE INTO memory_visit VALUES(?,?,?,?,?)",
                noteId, f.expected.rev, f.expected.generation, f.expected.linksRev, if (f.expected.deleted) 1 else 0
            )
        }
    }
}
