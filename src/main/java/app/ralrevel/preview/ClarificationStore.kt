/*
 * Stores per-slide clarifications of saved reports and reads them back by overlaying unfinished
 * personal intents on the last synced body. `load` rebuilds one Clarification from the entity
 * revision, the completed and unfinished intents, and the bodies stored per generation;
 * `forReport`, `editor` and the save paths all build on it. `save` and `keepSaved` run in a
 * transaction: they check that what the user was shown still matches the current state, then
 * insert a new pending intent or supersede unfinished ones. `forFreeze` rebases one pending intent
 * onto the newest revision. Every field mask uses bit `1 shl i` for `FIELDS[i]`, so bit 1 is
 * judgment and bit 2 is text.
 */
package app.ralrevel.preview

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Per-slide clarifications of saved reports, written as personal intents. */
class ClarificationStore(val s: NativeStore) {
    /**
     * `load` and `forFreeze` read bodies through this by key and revision, and `save` writes the
     * new desired body with its edited mask through it.
     */
    val native = ClarificationNative(s)

    /**
     * Runs inside one read snapshot, so every query below sees the same state of the intents and
     * the entity.
     */
    fun load(id: String): Clarification? = s.readSnapshot {
        // `d` ends up as the synced entity revision, or 0 when no entity row exists; a row of
        // another kind fails the check and throws.
        val key = id.uuid()
        val d = s.query("SELECT rev,kind FROM entity WHERE id=?", key)
            .use { if (it.moveToFirst()) {
                check(it.getString(1) == KIND) { "kind_mismatch" }; it.getLong(0)
            } else 0L }
        // Slot i gets the newest completed generation that edited `FIELDS[i]`, or 0 when none did;
        // the SQL columns use `mask&1` and `mask&2` in the same order as FIELDS.
        val desiredRevisions = LongArray(FIELDS.size)
        s.query(
            "SELECT coalesce(max(CASE WHEN d.mask&1<>0 THEN i.generation END),0)," +
                "coalesce(max(CASE WHEN d.mask&2<>0 THEN i.generation END),0)" +
                " FROM personal_intent i JOIN desired_report_clarification d ON d.id=i.id AND d.rev=i.generation" +
                " WHERE i.id=? AND i.status='done'", key,
        ).use {
            // An aggregate query without GROUP BY always returns exactly one row.
            check(it.moveToFirst())
            (FIELDS.indices).forEach { i -> desiredRevisions[i] = it.getLong(i) }
        }
        // firstGeneration is the oldest unfinished intent and generation the newest;
        // choiceGeneration is the newest one that promoted at least one field.
        var firstGeneration = 0L; var generation = 0L; var choiceGeneration = 0L
        val promoted = LongArray(FIELDS.size); var status = "synced"; var choiceStatus = "synced"
        s.query(
            "SELECT i.generation,i.status,d.mask FROM personal_intent i JOIN desired_report_clarification d ON d.id=i.id AND d.rev=i.generation" +
                " WHERE i.id=? AND i.kind=? AND i.status NOT IN ('done','superseded') ORDER BY i.generation", key, KIND,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val successorGeneration = cursor.getLong(0)
                val mask = cursor.getLong(2)
                generation = successorGeneration
                if (firstGeneration == 0L) firstGeneration = successorGeneration
                var touched = false
                for (i in FIELDS.indices) {
                    // A field is promoted only when this intent edited it and is newer than the
                    // last completed edit of that field. For example, mask 2 at generation 7 with
                    // a completed text edit at 5 sets `promoted[1] = 7`.
                    if (mask and (1L shl i) != 0L &&
                        successorGeneration > desiredRevisions[i]
                    ) {
                        promoted[i] = successorGeneration
                        touched = true
                    }
                }
                // status follows the newest unfinished intent, whether or not it promoted any
                // field.
                status = cursor.getString(1)
                if (touched) {
                    choiceStatus = cursor.getString(1)
                    choiceGeneration = successorGeneration
                }
            }
        }
        // A report clarification with neither a synced entity nor an unfinished intent does not
        // exist.
        if (d == 0L && firstGeneration == 0L) return@readSnapshot null
        // The highest result revision among conflicting intents, or 0 when there are none.
        val terminalRevision = s.scalar(
            "SELECT coalesce(max(result_rev),0) FROM personal_intent WHERE id=? AND status='conflict'", key,
        )
        val synced = if (d > 0L) native.read(key, d) else null
        // Without a synced body, the oldest unfinished intent's stored body is the starting point.
        var latest = synced ?: native.read(key, firstGeneration, true)
        // With a synced body, only intents that actually change a field decide the shown status
        // and the retry source.
        val displayed =
            if (synced != null) choiceStatus else status
        val retrySource = if (synced != null) choiceGeneration else generation
        // Apply the newer pending field values in generation order.
        val revisions = ArrayList<Long>()
        promoted.forEach { if (it > 0) revisions += it }
        // Fields that share a promoting generation are patched together, one read per generation,
        // in ascending order. For example, promoted `[7, 9]` takes judgment from generation 7 and
        // then text from generation 9.
        revisions.distinct().sorted().forEach { batch ->
            var mask = 0L
            promoted.forEachIndexed { i, rev -> if (rev == batch) mask = mask or (1L shl i) }
            latest = patch(
                latest, native.read(key, batch, true), mask,
            )
        }
        Clarification(id, d, retrySource, latest, displayed, synced, terminalRevision)
    }

    /** Every live or pending clarification of one report, at most
     *  MAX_PER_REPORT of them. */
    fun forReport(report: String): List<Clarification> = s.readSnapshot {
        // Unions the saved, non-deleted rows with rows that have an unfinished intent; UNION drops
        // duplicate ids. Fetching `MAX_PER_REPORT + 1` rows lets the check below detect an
        // overflow.
        val ids = s.query(
            "SELECT rc.id FROM report_clarification rc JOIN entity e ON e.id=rc.id AND e.rev=rc.rev" +
                " WHERE rc.report=? AND NOT e.deleted" +
                " UNION SELECT d.id FROM desired_report_clarification d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev" +
                " WHERE d.report=? AND i.status NOT IN ('done','superseded') ORDER BY 1 LIMIT ?",
            report.uuid(), report.uuid(), MAX_PER_REPORT + 1,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getBlob(0).uuid())
            }
        }
        check(ids.size <= MAX_PER_REPORT) { "clarification_report_rows" }
        // Ids whose `load` returns null are dropped from the list.
        ids.mapNotNull { load(it) }
    }

    /** The slide's own clarification, else a carried one with the same anchor. */
    fun editor(target: ClarificationTarget): Clarification? = s.readSnapshot {
        // The slide's own id comes first. Otherwise the first carried clarification in id order
        // whose anchor equals the target's is used.
        load(ownId(target.report, target.slide)) ?: forReport(target.report).firstOrNull {
            it.carried && it.anchor == target.anchor
        }
    }

    /** The current slide target of a clarification; null when its report or
     *  slide can no longer be resolved. */
    fun targetOf(c: Clarification): ClarificationTarget? = s.readSnapshot {
        // Each step below returns null when it fails: no ready revision, a document over the size
        // bound, no slides array, or a slide that does not resolve.
        val report = c.body.getString("report")
        val bytes = report.uuid()
        val revision = readyRevision(bytes) ?: return@readSnapshot null
        val document = ReportJson.parse(
            SavedReportNative(s).text(bytes, revision, "document"),
        )
        if (!serverWithin(document)) return@readSnapshot null
        val slides = document.optJSONArray("slides")?.objects() ?: return@readSnapshot null
        val (title, text) =
            resolve(slides, c.slide) ?: return@readSnapshot null
        ClarificationTarget(datasetScope(s), report, c.slide, title, text)
    }

    /**
     * Default body for a slide that has no clarification yet: judgment "partly", empty text, and
     * carried set to JSON null.
     */
    private fun fresh(target: ClarificationTarget): JSONObject = json(
        "type" to KIND, "report" to target.report, "source" to target.report,
        "slide" to target.slide, "anchor" to target.anchor,
        "context" to context(target.title, target.text),
        "judgment" to "partly", "text" to "", "carried" to null,
    )

    /** Revision of the readable, ready saved report whose document is at most
     *  MAX_DOCUMENT_BYTES long. */
    private fun readyRevision(report: ByteArray): Long? = s.query(
        "SELECT r.rev,length(r.document) FROM saved_report r JOIN entity e ON e.id=r.id AND e.rev=r.rev" +
            " WHERE r.id=? AND e.kind='savedReport' AND NOT e.deleted AND r.document_status='readable' AND r.state='READY'",
        report,
    ).use { if (it.moveToFirst() && it.getLong(1) <= MAX_DOCUMENT_BYTES) it.getLong(0) else null }

    // Upper bound of the document's size in the server's JSON encoding.
    private fun serverWithin(document: JSONObject): Boolean =
        serverJsonUpperBound(document, MAX_DOCUMENT_BYTES) <= MAX_DOCUMENT_BYTES

    /** Slide ids of the document that can be clarified. */
    fun editable(report: String, document: JSONObject): Set<String> = s.readSnapshot {
        // A document without a slides array yields no editable ids.
        val slides = document.optJSONArray("slides")?.objects()
            ?: return@readSnapshot emptySet()
        // Nothing is editable unless the report has a ready revision and the document stays within
        // the server size bound.
        if (readyRevision(report.uuid()) == null || !serverWithin(document)) {
            emptySet()
        } else {
            // Only string ids that resolve to exactly one slide with a string title and text are
            // kept.
            slides.mapNotNull { it.opt("id") as? String }
                .filter { resolve(slides, it) != null }.toSet()
        }
    }

    /**
     * Repeats the checks of `targetOf` but throws ClarificationRefused instead. The final anchor
     * comparison refuses targets whose slide id, title or text changed after the target was built.
     */
    private fun checkContext(target: ClarificationTarget) {
        if (datasetScope(s) != target.scope) throw ClarificationRefused("clarification_context")
        val bytes = target.report.uuid()
        val revision =
            readyRevision(bytes) ?: throw ClarificationRefused("clarification_report")
        val document = ReportJson.parse(
            SavedReportNative(s).text(bytes, revision, "document"),
        )
        if (!serverWithin(document)) throw ClarificationRefused("clarification_report")
        val (title, text) =
            document.optJSONArray("slides")?.objects()?.let {
                resolve(it, target.slide)
            } ?: throw ClarificationRefused("clarification_report")
        if (anchor(target.slide, title, text) != target.anchor) {
            throw ClarificationRefused("clarification_report")
        }
    }

    /**
     * Counts this row's intents in the prepared or accepted state.
     */
    private fun inFlight(key: ByteArray): Boolean = s.scalar(
        "SELECT count(*) FROM personal_intent WHERE id=? AND status IN ('prepared','accepted')", key,
    ) > 0

    /** Saves judgment and text against the clarification the user was shown.
     *  A pending choice can only be resolved with `confirmed`. */
    fun save(
        target: ClarificationTarget, expected: Clarification?,
        judgment: String, text: String, confirmed: Boolean = false,
    ): Clarification = s.transaction {
        // Input is validated before any state is read.
        if (judgment !in JUDGMENTS || text.length > MAX_TEXT) {
            throw ClarificationRefused("clarification_text")
        }
        checkContext(target)
        val current = editor(target)
        // A confirmed save requires the exact saved state that was shown (same revision and
        // canonical body), or no clarification on both sides. An unconfirmed save only needs the
        // same id, body and choice flag.
        val matches =
            if (confirmed)
                shownSaved(expected, current) || (expected == null && current == null)
            else same(expected, current)
        if (!matches) throw ClarificationRefused("clarification_stale")
        val choice = current?.needsChoice == true
        // A row that needs a choice can only be saved through the confirmed path.
        if (choice && !confirmed) {
            throw ClarificationRefused("clarification_stale")
        }
        // A new row takes the slide's own id and base revision 0.
        val key = (current?.id ?: ownId(target.report, target.slide)).uuid()
        val rev = current?.rev ?: 0L
        if (choice) {
            // A choice cannot be resolved while an intent is in flight or before the choice is
            // ready.
            if (inFlight(key)) throw ClarificationRefused("clarification_in_flight")
            if (!current!!.choiceReady) throw ClarificationRefused("clarification_waiting")
        }
        // The per-report limit applies only when a new row would be created; it counts the same
        // union as `forReport`.
        if (current == null && s.scalar(
                "SELECT count(*) FROM (SELECT rc.id FROM report_clarification rc JOIN entity e ON e.id=rc.id AND e.rev=rc.rev" +
                    " WHERE rc.report=? AND NOT e.deleted" +
                    " UNION SELECT d.id FROM desired_report_clarification d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev" +
                    " WHERE d.report=? AND i.status NOT IN ('done','superseded'))",
                target.report.uuid(), target.report.uuid(),
            ) >= MAX_PER_REPORT
        ) {
            throw ClarificationRefused("clarification_limit")
        }
        val base = current?.body ?: fresh(target)
        // The round trip through `toString` copies the body, so the current body is never mutated.
        var desired = JSONObject(base.toString())
            .put("judgment", judgment).put("text", text)
        // 3L marks both fields as edited.
        val edited = if (current == null || choice) 3L
        else difference(current.body, desired)
        // A zero mask means nothing changed. It can only occur when current is non-null, because a
        // new row always gets mask 3.
        if (edited == 0L) return@transaction current!!
        // A choice is resolved against the current canonical body, falling back to the shown body
        // when there is none; a new row has no base to patch.
        val canonical = when {
            choice -> current!!.canonical ?: current.body
            current == null -> null
            else -> current.body
        }
        if (canonical != null) {
            // Copies only the edited fields onto the base. For example, mask 2 replaces text and
            // keeps the base's judgment.
            desired = patch(canonical, desired, edited)
        }
        // Resolving a choice retires every unfinished intent of this row.
        if (choice) {
            // Resolving a choice retires every unfinished intent of this row.
            s.exec(
                "UPDATE personal_intent SET status='superseded' WHERE id=? AND status NOT IN ('done','superseded')",
                key,
            )
        }
        // Generations are numbered across all ids, one above the global maximum.
        val generation = s.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
        // The newest live intent of this row becomes the dependency. After the supersede above it
        // is always null on the choice path.
        val dependency =
            s.query(
                "SELECT generation FROM personal_intent WHERE id=? AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1",
                key,
            ).use { if (it.moveToFirst()) it.getLong(0) else null }
        // The desired body is stored under the new generation before the intent row that refers to
        // it is inserted.
        native.put(key, generation, desired, true, edited)
        // The intent starts as pending, with the row's current revision as its base.
        s.insert(
            "personal_intent",
            "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
            listOf(generation, key, KIND, rev, dependency, 0, null, "put", "pending", null, null, null),
        )
        // The outbox is prepared inside the same transaction, after the intent exists.
        PersonalOutbox(PersonalStore(s, JSONObject())).prepare()
        // Reloading returns the state with the new intent applied.
        load(current?.id ?: ownId(target.report, target.slide))
            ?: error("Required value was null.")
    }

    /** Keeps the saved clarification the user was shown and retires its
     *  unfinished intents. */
    fun keepSaved(target: ClarificationTarget, expected: Clarification?): Clarification = s.transaction {
        // Only the scope is checked here, not the report document, because nothing new is written.
        if (datasetScope(s) != target.scope) throw ClarificationRefused("clarification_context")
        val current = editor(target)
            ?.takeIf { shownSaved(expected, it) }
            ?: throw ClarificationRefused("clarification_stale")
        val key = current.id.uuid()
        if (inFlight(key)) throw ClarificationRefused("clarification_in_flight")
        // Revision 0 means there is no saved clarification to keep.
        if (current.rev == 0L || !current.choiceReady) {
            throw ClarificationRefused("clarification_waiting")
        }
        // With every unfinished intent superseded, `load` falls back to the synced body.
        s.exec(
            "UPDATE personal_intent SET status='superseded' WHERE id=? AND status NOT IN ('done','superseded')",
            key,
        )
        load(current.id) ?: error("Required value was null.")
    }

    /** Rebases one pending intent onto the newest known revision. Returns
     *  null and marks the intent as a conflict when a field it edits was
     *  changed to another value meanwhile. */
    @Throws(JSONException::class)
    fun forFreeze(base: Long, gen: Long, id: ByteArray): Pair<Long, JSONObject>? {
        // The intent's stored body and the mask of fields it edited.
        val desired = native.read(id, gen, true)
        val mask = native.mask(gen, id)
        val current = s.query("SELECT rev FROM entity WHERE id=?", id)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // Rebases onto whichever is newer: the intent's base revision or the entity's current
        // revision.
        val trust = maxOf(base, current)
        // With nothing saved yet, the desired body is used unchanged, at revision 0.
        if (trust == 0L) return 0L to desired
        val carried = native.read(id, trust)
        // Fields that changed between the intent's base and the trusted revision; with no base,
        // both fields count as changed.
        val replacement = if (base == 0L) 3L
        else difference(native.read(id, base), carried)
        val touched = replacement and mask
        // A field is stale when it changed meanwhile, the intent edits it, and the values
        // disagree. For example, base "fits", trusted "wrong" and intent "partly" on mask 1 is
        // stale, while an intent of "wrong" is not.
        val stale = (FIELDS.indices).any { i ->
            touched and (1L shl i) != 0L &&
                carried.getString(FIELDS[i]) != desired.getString(FIELDS[i])
        }
        if (stale) {
            // Only an intent that is still pending is turned into a conflict.
            s.exec(
                "UPDATE personal_intent SET status='conflict' WHERE generation=? AND status='pending'",
                gen,
            )
            return null
        }
        // The intent's edited fields are applied on top of the trusted body.
        return trust to patch(carried, desired, mask)
    }

    companion object {
        /**
         * Used as the entity kind, the intent kind and the body's type.
         */
        const val KIND = "reportClarification"
        /**
         * Caps on rows per report, document bytes, slide id length, title excerpt, clarification
         * text and context excerpt.
         */
        const val MAX_PER_REPORT = 256
        const val MAX_DOCUMENT_BYTES = 8L * 1024 * 1024
        const val MAX_SLIDE = 256
        const val MAX_TITLE = 200
        const val MAX_TEXT = 2_000
        const val MAX_CONTEXT = 2_000
        /**
         * The only judgments `save` accepts.
         */
        val JUDGMENTS = listOf("fits", "partly", "wrong")
        /**
         * The order defines the mask bits: index i maps to `1 shl i`.
         */
        val FIELDS = listOf("judgment", "text")
        // Worst-case encoded byte count of each ASCII character in a server string.
        private val SERVER_ASCII = IntArray(128) { char ->
            when (char) {
                '\b'.code, '\t'.code, '\n'.code, 12, '\r'.code, '\\'.code -> 2
                in 0x20..0x7e -> if (char.toChar() in "\"&'+<>`") 6 else 1
                else -> 6
            }
        }
        val CHOICE = setOf("conflict", "blocked", "retired")

        /**
         * Adds byte counts as it walks the value and stops once the total passes limit. The result
         * is then only known to exceed limit, so callers compare it against the same limit.
         */
        fun serverJsonUpperBound(value: Any?, limit: Long): Long {
            var total = 0L
            fun within(bytes: Long): Boolean {
                total += bytes
                return total <= limit
            }
            fun value(value: Any?): Boolean {
                when (value) {
                    // null and true count 4 bytes and false counts 5.
                    null, JSONObject.NULL -> return within(4)
                    is Boolean -> return within(if (value) 4 else 5)
                    is String -> {
                        // The two surrounding quotes come before the characters. Any non-ASCII
                        // UTF-16 unit counts 6 bytes.
                        if (!within(2)) return false
                        for (char in value) {
                            total += if (char.code < 0x80) {
                                SERVER_ASCII[char.code]
                            } else {
                                6
                            }
                            if (total > limit) return false
                        }
                        return true
                    }
                    is Int, is Long ->
                        return within(
                            value.toString().length.toLong() +
                                if ((value as Number).toLong() == 0L) 1 else 0,
                        )
                    is ReportNumber -> return within(value.token.length.toLong())
                    is JSONObject -> {
                        // Braces count 2, each separator between members 1, and the colon between
                        // a key and its value 1.
                        if (!within(2)) return false
                        var first = true
                        for (key in value.keys()) {
                            if (!first && !within(1)) return false
                            if (!value(key) || !within(1) || !value(value.opt(key))) return false
                            first = false
                        }
                        return true
                    }
                    is JSONArray -> {
                        if (!within(2)) return false
                        for (index in 0 until value.length()) {
                            if (index > 0 && !within(1)) return false
                            if (!value(value.opt(index))) return false
                        }
                        return true
                    }
                    else -> {
                        // An unsupported type forces the total past any limit, so the value is
                        // rejected.
                        total = Long.MAX_VALUE
                        return false
                    }
                }
            }
            value(value)
            return total
        }

        /** SHA-256 hex of a slide's id, title and text. */
        fun anchor(slide: String, title: String, text: String): String {
            // Each field is hashed as its UTF-8 byte length, a colon, the bytes and a newline, so
            // field boundaries cannot shift. For example, slide "s1" contributes "2:s1\n".
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("ralrevel-story-conclusion-1\n".toByteArray(Charsets.US_ASCII))
            listOf(slide, title, text).forEach { field ->
                val bytes = field.toByteArray(Charsets.UTF_8)
                digest.update("${bytes.size}:".toByteArray(Charsets.US_ASCII))
                digest.update(bytes)
                digest.update('\n'.code.toByte())
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Returns the prefix and whether it was cut. A cut that would split a surrogate pair drops
         * the high surrogate, so with max 200 and a high surrogate at index 199, 199 characters
         * remain.
         */
        fun excerpt(s: String, max: Int): Pair<String, Boolean> {
            if (s.length <= max) return s to false
            val end = if (max > 0 && s[max - 1].isHighSurrogate()) max - 1 else max
            return s.substring(0, end) to true
        }

        /**
         * The excerpt flag is true when either the title or the text was cut.
         */
        fun context(title: String, text: String): JSONObject {
            val provided = excerpt(title, MAX_TITLE)
            val body = excerpt(text, MAX_CONTEXT)
            return json(
                "title" to provided.first, "text" to body.first,
                "excerpt" to (provided.second || body.second),
            )
        }

        /**
         * The id depends only on the report and slide strings, so `editor` and `save` arrive at
         * the same id for a target.
         */
        fun ownId(report: String, slide: String) =
            importedId("report-clarification:$report:$slide")

        fun carriedId(report: String, source: String) =
            importedId("report-clarification-carried:$report:$source")

        /** Slide ids of 1 to MAX_SLIDE characters can be clarified. */
        fun clarifiable(slide: String) =
            slide.length in 1..MAX_SLIDE

        /**
         * Bit i is set when `FIELDS[i]` differs; a missing field throws JSONException.
         */
        @Throws(JSONException::class)
        fun difference(a: JSONObject, b: JSONObject): Long =
            FIELDS.foldIndexed(0L) { i, acc, name ->
                if (a.getString(name) != b.getString(name)) {
                    acc or (1L shl i)
                } else {
                    acc
                }
            }

        /**
         * Copies base and overwrites only the masked fields from desired.
         */
        fun patch(base: JSONObject, desired: JSONObject, mask: Long) =
            JSONObject(base.toString()).also { output ->
                FIELDS.forEachIndexed { i, name ->
                    if (mask and (1L shl i) != 0L)
                        output.put(name, desired.getString(name))
                }
            }

        /**
         * Two nulls are equal. Otherwise the id, canonical body and choice flag must match; the
         * revision is not compared.
         */
        fun same(
            a: Clarification?, b: Clarification?,
        ): Boolean = if (a == null || b == null) {
            a == null && b == null
        } else {
            a.id == b.id && a.body.canonical() == b.body.canonical() &&
                a.needsChoice == b.needsChoice
        }

        /**
         * Adds equal revisions and equal canonical bodies to `same`.
         */
        fun shownSaved(
            a: Clarification?, b: Clarification?,
        ) = same(a, b) && a != null && b != null &&
            a.rev == b.rev &&
            a.canonical.canonical() ==
            b.canonical.canonical()

        /**
         * Returns null when the id is not clarifiable, when no slide or more than one slide has
         * the id, or when title or text is not a string.
         */
        fun resolve(
            slides: List<JSONObject>, id: String,
        ): Pair<String, String>? = slides
            .takeIf { clarifiable(id) }?.filter { it.opt("id") as? String == id }
            ?.singleOrNull()?.let {
                (it.opt("title") as? String ?: return null) to
                    (it.opt("text") as? String ?: return null)
            }

        fun target(
            scope: String, report: String,
            slides: List<JSONObject>, id: String,
        ): ClarificationTarget? = resolve(slides, id)?.let { (title, text) ->
            ClarificationTarget(scope, report, id, title, text)
        }

        /** Groups items under the slide whose anchor matches theirs, else
         *  under their own slide if it still exists; the rest stay unplaced. */
        fun <T> place(
            slides: List<Pair<String, String>>, items: List<T>,
            slideOf: (T) -> String, anchorOf: (T) -> String,
        ): ClarificationPlacement<T> {
            // A matching anchor wins and places the item under the first slide with that anchor.
            // Otherwise an item whose own slide still exists goes to carried, and the rest go to
            // unplaced. The linked maps keep first-seen order.
            val placed = LinkedHashMap<String, MutableList<T>>()
            val carried = LinkedHashMap<String, MutableList<T>>()
            val unplaced = mutableListOf<T>()
            val current = slides.map { it.first }.toSet()
            items.forEach { item ->
                val anchor = anchorOf(item)
                val anchored = slides.firstOrNull { it.second == anchor }
                when {
                    anchored != null ->
                        placed.getOrPut(anchored.first) { mutableListOf() }.add(item)
                    slideOf(item) in current ->
                        carried.getOrPut(slideOf(item)) { mutableListOf() }.add(item)
                    else -> unplaced += item
                }
            }
            return ClarificationPlacement(placed, carried, unplaced)
        }
    }
}
