/*
 * Builds a throwaway SQLite index of one backup archive in a fresh directory and checks the
 * archive's contents against it as they are fed in. Snapshot pages go through addPage, which
 * validates the page chain and stores each state or metric as a row in table v plus per-fact rows
 * in the other tables. Payloads kept outside the page are only registered in table f or x by id,
 * content hash and size. addExternal later streams such a payload and completes every version row
 * that points at it, while entry, actual and pageHash record what the archive itself holds.
 * checkObjects then cross-checks the registered objects against the hashed archive entries, and
 * families summarises the stored versions.
 */
package app.ralrevel.preview

import java.io.File
import java.io.InputStream

/**
 * Owns the index directory for its whole life: construction wipes and recreates it, and close
 * deletes it. open is called once with the database file path, and contract supplies the type
 * definitions that every state, metric and external payload is matched against.
 */
class ArchiveIndex(
    private val directory: File,
    open: (File) -> IndexDb,
    private val contract: WireContract,
) : AutoCloseable {
    /**
     * Set once in init from the open callback; every read and write of the index goes through it.
     */
    internal val c: IndexDb

    init {
        // Any earlier contents are discarded, so each instance starts from an empty database and
        // the CREATE TABLE statements below cannot collide with old tables.
        if (directory.exists()) directory.deleteRecursively()
        // mkdirs returns false if the folder could not be created, and construction stops with an
        // error before any database is opened.
        if (!directory.mkdirs()) error("index_folder")
        c = open(File(directory, "index.sqlite"))
        listOf(
            "PRAGMA journal_mode=OFF", "PRAGMA synchronous=OFF",
            "CREATE TABLE v(id TEXT NOT NULL, rev INTEGER NOT NULL, kind TEXT, deleted INTEGER NOT NULL, hidden INTEGER NOT NULL, points INTEGER NOT NULL, ext TEXT, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE r(src TEXT NOT NULL, rev INTEGER NOT NULL, field TEXT NOT NULL, target TEXT NOT NULL, want TEXT NOT NULL)",
            "CREATE TABLE f(id TEXT PRIMARY KEY, sha TEXT NOT NULL, bytes INTEGER NOT NULL, media TEXT NOT NULL) WITHOUT ROWID",
            "CREATE TABLE x(id TEXT PRIMARY KEY, kind TEXT NOT NULL, sha TEXT NOT NULL, bytes INTEGER NOT NULL, resolved INTEGER NOT NULL DEFAULT 0) WITHOUT ROWID",
            "CREATE TABLE e(path TEXT PRIMARY KEY, kind TEXT NOT NULL, bytes INTEGER NOT NULL, declared TEXT NOT NULL, actual TEXT) WITHOUT ROWID",
            "CREATE TABLE ph(i INTEGER PRIMARY KEY, sha TEXT NOT NULL)",
            "CREATE TABLE cv(id TEXT NOT NULL, rev INTEGER NOT NULL, parent TEXT NOT NULL, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE dv(id TEXT NOT NULL, rev INTEGER NOT NULL, day TEXT NOT NULL, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE ce(id TEXT NOT NULL, rev INTEGER NOT NULL, s INTEGER NOT NULL, n INTEGER NOT NULL, es INTEGER, en INTEGER, health INTEGER NOT NULL, package TEXT, device TEXT, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE ca(id TEXT NOT NULL, rev INTEGER NOT NULL, target TEXT NOT NULL, timed INTEGER NOT NULL, s INTEGER, n INTEGER, es INTEGER, en INTEGER, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE bv(id TEXT NOT NULL, rev INTEGER NOT NULL, day TEXT NOT NULL, ss INTEGER NOT NULL, sn INTEGER NOT NULL, es INTEGER NOT NULL, en INTEGER NOT NULL, zone TEXT NOT NULL, rule INTEGER NOT NULL, mode TEXT, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE sv(id TEXT NOT NULL, rev INTEGER NOT NULL, zone TEXT, rollover INTEGER, rule INTEGER NOT NULL, group_similar INTEGER, mode TEXT NOT NULL, sources TEXT NOT NULL, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE ov(id TEXT NOT NULL, rev INTEGER NOT NULL, target TEXT NOT NULL, ss INTEGER, sn INTEGER, es INTEGER, en INTEGER, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE ms(id TEXT NOT NULL, rev INTEGER NOT NULL, s INTEGER NOT NULL, n INTEGER NOT NULL, PRIMARY KEY(id,rev)) WITHOUT ROWID",
            "CREATE TABLE mc(src TEXT NOT NULL, rev INTEGER NOT NULL, kind TEXT NOT NULL, target TEXT NOT NULL, srev INTEGER NOT NULL, ctx TEXT, day TEXT NOT NULL)",
            "CREATE TABLE ux(src TEXT NOT NULL, rev INTEGER NOT NULL, kind TEXT NOT NULL, target TEXT NOT NULL, field TEXT NOT NULL, ok INTEGER NOT NULL, srev INTEGER, ctx INTEGER NOT NULL)"
        ).forEach(c::exec)
    }

    /**
     * Accepts only the 8-4-4-4-12 lowercase hex form; uppercase letters, braces or missing hyphens
     * fail.
     */
    private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    // Reads a required string field.
    private fun text(n: Any?): String = n as? String ?: throw BackupFault("typed_field")

    // A failing rollback does not replace the original failure.
    private fun <T> txn(block: () -> T): T {
        // The block runs between begin and commit, so a page or payload is written wholly or not
        // at all; commit is reached only if the block returns normally, and its value is passed
        // through.
        c.begin()
        try {
            val result = block()
            c.commit()
            return result
        } catch (e: Throwable) {
            // Any Throwable, not only BackupFault, triggers the rollback and is then rethrown
            // unchanged.
            runCatching { c.rollback() }
            throw e
        }
    }

    // ---- archive entries and page hashes ----

    fun entry(path: String, kind: String, bytes: Long, declared: String) {
        // path is the primary key of table e, so recording the same archive path twice fails in
        // the database; actual stays null until actual() is called for that path.
        c.exec("INSERT INTO e(path,kind,bytes,declared) VALUES(?,?,?,?)", path, kind, bytes, declared)
    }

    /**
     * Returns null for a path never passed to entry.
     */
    fun declared(path: String): String? =
        c.scalar("SELECT declared FROM e WHERE path=?", path) as String?

    fun actual(path: String, sha: String) {
        // For a path with no row the UPDATE matches nothing; checkObjects treats a null actual as
        // a missing object.
        c.exec("UPDATE e SET actual=? WHERE path=?", sha, path)
    }

    /**
     * i is the primary key, so each page index can be stored once.
     */
    fun pageHash(i: Int, sha: String) {
        c.exec("INSERT INTO ph VALUES(?,?)", i.toLong(), sha)
    }

    /**
     * Returns null for an index never stored.
     */
    fun pageHashAt(i: Int): String? =
        c.scalar("SELECT sha FROM ph WHERE i=?", i.toLong()) as String?

    fun hasKind(id: String, kind: String): Boolean =
        c.scalar("SELECT 1 FROM v WHERE id=? AND kind=? LIMIT 1", id, kind) != null

    // Each page is stored in one transaction.
    fun addPage(
        index: Int,
        pages: Int,
        node: Any?,
        snapshot: String,
        h: String,
    ) {
        // A page is accepted only as an object of exactly seven keys whose kind, id and h match
        // the expected snapshot; anything else counts as a broken chain.
        val page = jObj(node)
        if (page == null || page.size != 7 || page["kind"] != "snapshotPage" ||
            page["id"] != snapshot || page["h"] != h
        ) throw BackupFault("page_chain")
        val next = jIntOrNull(page["page"])
        if (next == null || next != index) throw BackupFault("page_chain")
        // The last page must have a null nextPage and every other page must point at the next
        // index: with pages = 3, index 0 needs nextPage 1, index 1 needs 2 and index 2 needs null.
        val valid = if (index == pages - 1) page["nextPage"] == null
        else jIntOrNull(page["nextPage"]) == index + 1
        if (!valid) throw BackupFault("page_chain")
        val states = jArr(page["states"])
        val metrics = jObj(page["metrics"])
        val meta = jArr(metrics?.get("meta"))
        val records = jArr(metrics?.get("records"))
        // These limits are checked before the transaction opens, so an oversized or malformed page
        // writes nothing: at most 256 states, 256 metric records and 32 meta entries, with metrics
        // holding exactly two keys.
        if (states == null || metrics == null || metrics.size != 2 ||
            meta == null || records == null || states.size > 256 ||
            records.size > 256 || meta.size > 32
        ) throw BackupFault("page_shape")
        txn {
            states.forEach { state(it) }
            meta.forEach {
                if (!contract.matches(it, contract.def("MetricMeta"))) throw BackupFault("typed:metricMeta")
            }
            // Records are stored only after every meta entry has passed its type check, because
            // metric looks up each record's meta by index into this same list.
            records.forEach { metric(it, meta) }
        }
    }

    // ---- items ----

    private fun version(
        id: String, rev: String, kind: String?, deleted: Boolean, hidden: Boolean,
        points: Long, ext: String?,
    ) {
        val revision = rev.toLong()
        // Revisions of one id must arrive in strictly increasing order: with revs 1 and 3 stored,
        // rev 2 or 3 gives version_order and rev 4 is inserted. The first revision of an id sees a
        // null max and passes.
        val current = c.scalar("SELECT max(rev) FROM v WHERE id=?", id) as Long?
        if (current != null && current >= revision) throw BackupFault("version_order")
        // Booleans are stored as 1 or 0; for an external body kind stays null and ext names the
        // payload until addExternal fills kind in.
        c.exec("INSERT INTO v VALUES(?,?,?,?,?,?,?)", id, revision, kind, if (deleted) 1L else 0L, if (hidden) 1L else 0L, points, ext)
    }

    /**
     * Each optional fact in f writes one row into its own table keyed by this version; a null fact
     * writes nothing.
     */
    internal fun details(id: String, rev: Long, kind: String, f: Facts) {
        f.commentParent?.let { c.exec("INSERT INTO cv VALUES(?,?,?)", id, rev, it) }
        f.day?.let { c.exec("INSERT INTO dv VALUES(?,?,?)", id, rev, it) }
        // End, health, package and device ride on the same row as start, so nothing is written for
        // an end without a start.
        f.start?.let {
            c.exec("INSERT INTO ce VALUES(?,?,?,?,?,?,?,?,?)", id, rev, it.s, it.n.toLong(),
                f.end?.s, f.end?.n?.toLong(), if (f.health) 1L else 0L, f.pkg, f.device)
        }
        f.authorTarget?.let {
            c.exec("INSERT INTO ca VALUES(?,?,?,?,?,?,?,?)", id, rev, it, if (f.authorTimed) 1L else 0L,
                f.authorStart?.s, f.authorStart?.n?.toLong(), f.authorEnd?.s, f.authorEnd?.n?.toLong())
        }
        f.boundary?.let {
            c.exec("INSERT INTO bv VALUES(?,?,?,?,?,?,?,?,?,?)", id, rev, it.day, it.start.s,
                it.start.n.toLong(), it.end.s, it.end.n.toLong(), it.zone, it.rule.toLong(), it.mode)
        }
        f.settings?.let {
            c.exec("INSERT INTO sv VALUES(?,?,?,?,?,?,?,?)", id, rev, it.zone, it.rollover?.toLong(),
                it.rule.toLong(), it.groupSimilar?.let { g -> if (g) 1L else 0L }, it.mode, it.sources)
        }
        f.override?.let {
            c.exec("INSERT INTO ov VALUES(?,?,?,?,?,?,?)", id, rev, it.target, it.start?.s,
                it.start?.n?.toLong(), it.end?.s, it.end?.n?.toLong())
        }
        f.comment?.let {
            c.exec("INSERT INTO mc VALUES(?,?,?,?,?,?,?)", id, rev, kind, it.target, it.sourceRevision, it.context, it.day)
        }
        f.userField?.let {
            // Targets must be lowercase UUIDs.
            if (!uuid.matches(it.target)) throw BackupFault("reference_shape")
            c.exec("INSERT INTO ux(src,rev,kind,target,field,ok,srev,ctx) VALUES(?,?,?,?,?,?,?,?)",
                id, rev, kind, it.target, it.field, if (it.ok) 1L else 0L, it.revision, if (it.context) 1L else 0L)
        }
    }

    /**
     * The first target outside the lowercase UUID form aborts; rows already inserted are undone
     * only by the surrounding transaction.
     */
    internal fun refs(id: String, rev: Long, f: Facts) {
        f.refs.forEach { (field, target, want) ->
            if (!uuid.matches(target)) throw BackupFault("reference_shape")
            c.exec("INSERT INTO r VALUES(?,?,?,?,?)", id, rev, field, target, want)
        }
    }

    // Stores one entity state, either with an inline body or with an external one.
    private fun state(s: Any?) {
        val value = jObj(s)
        val body = jObj(value?.get("body"))
        val inline = jObj(body?.get("inline"))
        // The kind is worked out before the type check so that a failing check can name it, e.g.
        // typed:message; a type WireContract does not accept falls back to state.
        val kind = (inline?.get("type") as? String)?.takeIf { WireContract.isKind(it) } ?: "state"
        if (!contract.matches(s, contract.def("State"))) throw BackupFault("typed:" + kind)
        // value!! is reached only after contract.matches has accepted s.
        val id = text(value!!["id"])
        val rev = text(value["rev"])
        val deleted = jBool(value["deleted"])
        val hidden = jBool(value["hidden"])
        // With an inline body, facts are gathered first and the version, references and details
        // are written afterwards, all keyed by the numeric revision.
        if (inline != null) {
            val f = Facts()
            Semantics.deliver(kind, inline, "", f)
            Semantics.body(kind, id, inline, f)
            version(id, rev, kind, deleted, hidden, 0, null)
            refs(id, rev.toLong(), f)
            details(id, rev.toLong(), kind, f)
            // A file state also registers its content identity in table f, where obj rejects a
            // different hash or size for an id already seen.
            if (kind == "file") obj(id, "file", text(inline["sha"]), text(inline["bytes"]).toLong(), text(inline["mediaType"]))
        } else {
            val file = jObj(value["body"])!!
            val entry = text(file["file"])
            // The version gets no kind yet; its ext column links it to the entry so addExternal
            // can find and complete it.
            version(id, rev, null, deleted, hidden, 0, entry)
            obj(entry, "externalEntity", text(file["sha"]), text(file["bytes"]).toLong(), null)
        }
    }

    private fun metric(r: Any?, meta: List<Any?>) {
        val value = jObj(r)
        // A record with a file key is an external metric: only the version and the table x
        // registration are stored now, with points 0 until addExternal sets them.
        if (value?.get("file") != null) {
            if (!contract.matches(r, contract.def("MetricStateFile"))) throw BackupFault("typed:metric")
            version(text(value["id"]), text(value["rev"]), "metric", jBool(value["deleted"]), jBool(value["hidden"]), 0, text(value["file"]))
            obj(text(value["file"]), "externalMetric", text(value["sha"]), text(value["bytes"]).toLong(), null)
            return
        }
        if (!contract.matches(r, contract.def("MetricState"))) throw BackupFault("typed:metric")
        val state = value!!
        val metaIndex = jInt(state["meta"])
        // The meta index must point into the page's own meta list; with three meta entries, 3 or
        // more is rejected.
        if (metaIndex >= meta.size) throw BackupFault("typed:metric")
        val f = Facts()
        Semantics.deliver("metric", state, "", f)
        Semantics.metric(contract, state, jObj(meta[metaIndex])!!, f)
        // Points come from the facts gathered for this record, and the start instant goes to table
        // ms as separate s and n values.
        version(text(state["id"]), text(state["rev"]), "metric", jBool(state["deleted"]), jBool(state["hidden"]), f.points, null)
        val start = Semantics.instant(state["start"])!!
        c.exec("INSERT INTO ms VALUES(?,?,?,?)", text(state["id"]), text(state["rev"]).toLong(), start.s, start.n.toLong())
    }

    // A repeated id must keep the same content identity.
    private fun obj(id: String, kind: String, sha: String, bytes: Long, media: String?) {
        if (kind == "file") {
            // Identity is compared as one "sha bytes" string, so a second reference to a file id
            // with sha A and 10 bytes passes only if it also says A and 10; A with 11 gives
            // file_identity.
            val address = c.scalar("SELECT sha||' '||bytes FROM f WHERE id=?", id) as String?
            if (address == null) c.exec("INSERT INTO f VALUES(?,?,?,?)", id, sha, bytes, media)
            else if (address != "$sha $bytes") throw BackupFault("file_identity")
        } else {
            // The kind is part of the comparison, so one id registered as externalEntity and later
            // as externalMetric fails with external_identity. resolved keeps its default 0 until
            // addExternal completes the payload.
            val address = c.scalar("SELECT kind||' '||sha||' '||bytes FROM x WHERE id=?", id) as String?
            if (address == null) c.exec("INSERT INTO x(id,kind,sha,bytes) VALUES(?,?,?,?)", id, kind, sha, bytes)
            else if (address != "$kind $sha $bytes") throw BackupFault("external_identity")
        }
    }

    // Reads an external archive entry; entity payloads are scanned for their root type first.
    fun addExternalEntry(archive: ArchiveFile, e: ZipEntryInfo): String {
        // The kind comes from the entry name, and only externalEntity payloads get the extra first
        // pass below.
        val kind = BackupFormat.kindOf(e.name)
        val scanned = kind == "externalEntity"
        val type = if (scanned) {
            // The entry is opened once just to read its root discriminator and closed again, then
            // opened a second time for the full read, so its stream is read twice.
            val head = ZipStrict.open(archive, e)
            try {
                StreamWalker.rootDiscriminator(head)
            } catch (f: BackupFault) {
                // JSON faults from the scan get an external_ prefix; other faults pass through
                // unchanged.
                if (f.code.startsWith("json")) throw BackupFault("external_" + f.code) else throw f
            } finally {
                runCatching { head.close() }
            }
        } else null
        val entry = ZipStrict.open(archive, e)
        // The transport id is the name's last segment minus its last five characters, so
        // external/entity/abc.json gives abc, matching the paths checkObjects builds.
        addExternal(e.name.substring(e.name.lastIndexOf('/') + 1, e.name.length - 5), kind, entry, scanned, type)
        // finish is called only after addExternal has consumed the stream, and its value is this
        // method's result.
        return entry.finish()
    }

    // Streams an external payload and applies it to every version that references it.
    fun addExternal(
        transport: String,
        kind: String,
        content: InputStream,
        rootScanned: Boolean = false,
        rootType: String? = null,
    ) {
        txn {
            // The id must already be registered in table x with this same kind, which obj does
            // while pages are added; an unknown id or a kind mismatch gives external_unreferenced,
            // so pages must be added before their payloads.
            if (c.scalar("SELECT kind FROM x WHERE id=?", transport) != kind) throw BackupFault("external_unreferenced")
            // Every version whose ext names this payload receives the same content, so a payload
            // shared by several versions is parsed once.
            val versions = c.rows("SELECT id,rev FROM v WHERE ext=?", transport)
                .map { Pair(it[0] as String, it[1] as Long) }
            val f = Facts()
            val tokens = JsonTokens(content)
            try {
                if (kind == "externalEntity") {
                    // lateinit lets the callback read walker.discriminator although the callback
                    // is built before walker is assigned.
                    lateinit var walker: StreamWalker
                    walker = StreamWalker(contract, tokens, { path, value ->
                        Semantics.item(walker.discriminator ?: "", path, value, f)
                    }, rootScanned, rootType)
                    // The root must be an object; its type then becomes the kind of every
                    // referencing version, and the facts gathered while streaming are written for
                    // each of them.
                    val body = jObj(walker.root(contract.def("ExportExternalEntity")))
                        ?: throw BackupFault("external_shape")
                    val target = text(body["type"])
                    Semantics.body(target, versions[0].first, body, f)
                    for ((id, revision) in versions) {
                        // A message whose replyTo equals the referencing version's own id is
                        // rejected.
                        if (target == "message" && body["replyTo"] == id) throw BackupFault("semantic:message:reply")
                        c.exec("UPDATE v SET kind=? WHERE id=? AND rev=?", target, id, revision)
                        refs(id, revision, f)
                        details(id, revision, target, f)
                    }
                } else {
                    // Meta entries are kept in stream order so the record's meta index can be
                    // resolved after the walk.
                    val meta = ArrayList<LinkedHashMap<String, Any?>>()
                    var record: LinkedHashMap<String, Any?>? = null
                    StreamWalker(contract, tokens, { path, value ->
                        when {
                            path == "meta/*" -> meta.add(jObj(value) ?: throw BackupFault("external_shape"))
                            // Each new record overwrites the previous one, so only the last record
                            // of the packet is kept.
                            path == "records/*" -> record = jObj(value)
                            path.startsWith("records/*/") -> Semantics.item("metric", path.substring(10), value, f)
                        }
                    }).root(contract.def("ExportExternalMetricPacket"))
                    val packet = record ?: throw BackupFault("external_shape")
                    val metaIndex = jInt(packet["meta"])
                    if (metaIndex >= meta.size) throw BackupFault("typed:metric")
                    Semantics.metric(contract, packet, meta[metaIndex], f)
                    for ((id, revision) in versions) {
                        // The packet must carry the id and revision of every version that points
                        // at it; the revision is compared as text, so rev 7 matches "7".
                        if (text(packet["id"]) != id || text(packet["rev"]) != revision.toString()) throw BackupFault("external_identity")
                        c.exec("UPDATE v SET points=? WHERE id=? AND rev=?", f.points, id, revision)
                        val start = Semantics.instant(packet["start"])!!
                        c.exec("INSERT INTO ms VALUES(?,?,?,?)", id, revision, start.s, start.n.toLong())
                    }
                }
            } catch (f: BackupFault) {
                // Type and JSON faults raised while streaming get an external_ prefix; other
                // faults keep their code, and any fault rolls back the whole transaction.
                if (f.code.startsWith("typed") || f.code.startsWith("json")) throw BackupFault("external_" + f.code) else throw f
            }
            // Set only after streaming and every update succeeded, inside the same transaction.
            c.exec("UPDATE x SET resolved=1 WHERE id=?", transport)
        }
    }

    // Every referenced object must have a matching, verified archive entry.
    fun checkObjects() {
        // Each registered object is mapped to its expected archive path: files/<id> for table f,
        // external/entity/<id>.json or external/metric/<id>.json for table x. The left join finds
        // the first object whose entry is absent, unhashed, or differs in sha or size.
        val bad = c.rows(
            "SELECT o.k,e.path IS NULL OR e.actual IS NULL FROM " +
                "(SELECT 'files/'||id p,'file' k,sha,bytes FROM f UNION ALL " +
                "SELECT CASE kind WHEN 'externalEntity' THEN 'external/entity/'||id||'.json' ELSE 'external/metric/'||id||'.json' END,kind,sha,bytes FROM x) o " +
                "LEFT JOIN e ON e.path=o.p WHERE e.path IS NULL OR e.actual IS NULL OR e.actual<>o.sha OR e.bytes<>o.bytes LIMIT 1"
        ).firstOrNull()
        // The second column is 1 when the entry is absent or actual was never set, giving a
        // missing code, and 0 for a hash or size mismatch, giving an integrity code; the prefix
        // depends on whether the object came from table f or x.
        if (bad != null) throw BackupFault(if (bad[0] == "file") (if (bad[1] == 1L) "file_missing" else "file_integrity") else (if (bad[1] == 1L) "external_missing" else "external_integrity"))
        // Image files are limited to 20 MiB.
        if (c.scalar("SELECT 1 FROM f WHERE lower(media) LIKE 'image/%' AND bytes>20971520 LIMIT 1") != null) throw BackupFault("photo_limit")
        // Since every object already has its entry, a higher count means a stray entry: one extra
        // file entry in the archive gives object_unreferenced.
        if (c.scalar("SELECT count(*) FROM e WHERE kind IN ('file','externalEntity','externalMetric')") as Long != objectCount.toLong()) throw BackupFault("object_unreferenced")
    }

    /**
     * Counts rows of tables f and x together, one per distinct id.
     */
    val objectCount: Int get() = (c.scalar("SELECT (SELECT count(*) FROM f)+(SELECT count(*) FROM x)") as Long).toInt()

    // Counters per state kind, for metrics and for files.
    fun families(): LinkedHashMap<String, Any?> {
        // cur keeps only each id's highest revision, so versions and points count every revision
        // of a kind while entities, deletedCurrent and hiddenCurrent count only current ones. For
        // id A with revs 1 and 2 of kind note, rev 2 deleted: versions 2, entities 1,
        // deletedCurrent 1.
        val rows = c.rows(
            "WITH cur AS (SELECT v.* FROM v JOIN (SELECT id,max(rev) rev FROM v GROUP BY id) m USING(id,rev)) " +
                "SELECT k.kind," +
                "(SELECT count(*) FROM v WHERE v.kind=k.kind)," +
                "(SELECT count(*) FROM cur WHERE cur.kind=k.kind)," +
                "(SELECT coalesce(sum(deleted),0) FROM cur WHERE cur.kind=k.kind)," +
                "(SELECT coalesce(sum(hidden),0) FROM cur WHERE cur.kind=k.kind)," +
                "(SELECT coalesce(sum(points),0) FROM v WHERE v.kind=k.kind)," +
                "(SELECT count(*) FROM v WHERE v.kind=k.kind AND ext IS NOT NULL) " +
                "FROM (SELECT DISTINCT kind FROM v) k ORDER BY k.kind"
        )
        val states = LinkedHashMap<String, Any?>()
        var metrics: LinkedHashMap<String, Any?>? = null
        for (row in rows) {
            val bucket = LinkedHashMap<String, Any?>().apply {
                put("versions", JNum(row[1].toString())); put("entities", JNum(row[2].toString()))
                put("deletedCurrent", JNum(row[3].toString())); put("hiddenCurrent", JNum(row[4].toString()))
                if (row[0] == "metric") {
                    put("points", JNum(row[5].toString())); put("external", JNum(row[6].toString()))
                }
            }
            // The metric row gets its own bucket with points and external counts; every other kind
            // goes under states by name.
            if (row[0] == "metric") metrics = bucket else states[row[0] as String] = bucket
        }
        // When no metric version exists, the bucket is filled with zeros so callers see the same
        // six keys.
        val metric = metrics ?: LinkedHashMap<String, Any?>().apply {
            listOf("versions", "entities", "deletedCurrent", "hiddenCurrent", "points", "external")
                .forEach { this[it] = JNum("0") }
        }
        val files = LinkedHashMap<String, Any?>().apply {
            put("count", JNum(c.scalar("SELECT count(*) FROM f").toString()))
            // coalesce turns the null sum over an empty table into 0.
            put("bytes", c.scalar("SELECT coalesce(sum(bytes),0) FROM f").toString())
            put("photos", JNum(c.scalar("SELECT count(*) FROM f WHERE lower(media) LIKE 'image/%'").toString()))
        }
        return LinkedHashMap<String, Any?>().also {
            it["states"] = states; it["metrics"] = metric; it["files"] = files
        }
    }

    /**
     * runCatching keeps a failing database close from stopping the directory deletion.
     */
    override fun close() {
        // The database is closed before its directory is deleted.
        runCatching { c.close() }
        directory.deleteRecursively()
    }
}
