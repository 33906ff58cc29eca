/*
 * Validates an archive index's cross-references and stored comment contexts, throwing a
 * BackupFault with a coded reason at the first problem found. checkReferences runs the SQL checks
 * over the index tables in a fixed order, then pages through stored comment contexts and hands
 * each to checkContext. For parents outside BackupSourceContext.DATED, checkContext rebuilds the
 * parent's fact instant, the day-window boundaries, the qualifying sleeps and an optional settings
 * selection. It then asks BackupSourceContext.pick to recompute the day, which must match what was
 * stored. group covers sleep groups in the day-2 format, and every helper reads through index.c.
 */
package app.ralrevel.preview

import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * Page size for the comment-context scan: each query reads at most this many mc rows, so memory
 * stays bounded however many contexts are stored.
 */
const val CONTEXT_BATCH = 16

/**
 * Checks run in a fixed order and the first failure ends the scan, so the order decides which
 * fault code is reported when several problems coexist; cancelled is polled only inside the
 * context loop, not during the SQL checks before it.
 */
@Throws(BackupFault::class)
fun ArchiveIndex.checkReferences(
    cancelled: () -> Boolean = { false },
) {
    // Any version row with a null kind, or any x row not yet resolved, is reported as
    // external_missing before the link checks run.
    if (c.scalar("SELECT count(*) FROM v WHERE kind IS NULL") != 0L ||
        c.scalar("SELECT count(*) FROM x WHERE resolved=0") != 0L)
      throw BackupFault("external_missing")
    // Each ux row gets at most one problem: a target id seen with more than one kind gives
    // source_target_kind; if the target has a version of kind u.field, then ok=0 gives source_user
    // and no version at u.srev gives target; otherwise ctx=1 gives source_context and no message
    // version gives target. Only the lowest-rowid problem is reported: target becomes
    // reference_missing:sourceTarget, the rest semantic:kind:problem. Two later queries then
    // report the first r row whose wanted kind matches no v row, and the first mc row pointing at
    // a comment with no cv row at its srev.
    c.rows(
        "SELECT kind,problem FROM (" +
            "SELECT u.rowid i,u.kind," +
            "CASE WHEN (SELECT count(DISTINCT v.kind) FROM v WHERE " +
            "v.id=u.target)>1 THEN 'source_target_kind' WHEN " +
            "EXISTS(SELECT 1 FROM v WHERE v.id=u.target AND v.kind=u.field) " +
            "THEN CASE WHEN u.ok=0 THEN 'source_user' WHEN NOT " +
            "EXISTS(SELECT 1 FROM v WHERE v.id=u.target AND v.kind=u.field " +
            "AND v.rev=u.srev) THEN 'target' END ELSE CASE WHEN u.ctx=1 " +
            "THEN 'source_context' WHEN NOT EXISTS(SELECT 1 FROM v WHERE " +
            "v.id=u.target AND v.kind='message') THEN 'target' END END " +
            "problem FROM ux u) WHERE problem IS NOT NULL ORDER BY i LIMIT 1",
    ).firstOrNull()?.let { r ->
        throw BackupFault(
            if (r[1] == "target")
                "reference_missing:sourceTarget"
            else "semantic:${r[0]}:${r[1]}"
        )
    }
    (c.scalar(
        "SELECT r.field FROM r WHERE NOT EXISTS (SELECT 1 FROM v " +
            "WHERE v.id=r.target AND (r.want='any' AND v.kind NOT IN " +
            "('comment','override','coreAuthor') OR r.want='core' AND " +
            "v.kind IN ('sleep','exercise','meal','calendar'," +
            "'mindfulness','plannedExercise') OR r.want=v.kind " +
            "OR instr(r.want,'@')>0 AND v.kind=substr(r.want,1," +
            "instr(r.want,'@')-1) AND v.rev=CAST(substr(r.want," +
            "instr(r.want,'@')+1) AS INTEGER))) LIMIT 1"
    ) as String?)?.let { throw BackupFault("reference_missing:$it") }
    (c.scalar(
        "SELECT mc.kind FROM mc LEFT JOIN cv ON cv.id=mc.target " +
            "AND cv.rev=mc.srev WHERE cv.id IS NULL AND EXISTS " +
            "(SELECT 1 FROM v WHERE v.id=mc.target AND v.kind='comment') " +
            "LIMIT 1"
    ) as String?)?.let { throw semanticFault(it, "source_parent") }
    // Stored comment contexts are checked in batches, resuming after the last row id.
    var after = 0L
    // Keyset paging by rowid: each pass reads only rows above the cursor, so each row is visited
    // once in rowid order; only mc rows with a non-null ctx that join cv at the same srev are
    // scanned.
    while (true) {
        // Polled before each batch, so after a cancel request no further batch is started.
        if (cancelled()) throw CancellationException("cancelled")
        val rows = c.rows(
            "SELECT mc.rowid,mc.kind,cv.parent,mc.ctx,mc.day FROM mc " +
                "JOIN cv ON cv.id=mc.target AND cv.rev=mc.srev WHERE " +
                "mc.ctx IS NOT NULL AND mc.rowid>? ORDER BY mc.rowid LIMIT $CONTEXT_BATCH",
            after,
        )
        // An empty batch means every context was checked; the function returns normally.
        if (rows.isEmpty()) return
        rows.forEach { row ->
            val kind = row[1] as String
            val parent = row[2] as String
            // ctx holds JSON text; a value that does not parse to an object is reported as
            // archive_invalid rather than as a semantic fault.
            val context = jObj(parseJson((row[3] as String).toByteArray()))
                ?: throw BackupFault("archive_invalid")
            // row[4] is the mc day column, which checkContext compares as text against the
            // context's own day.
            checkContext(this, kind, parent, context, row[4] as String)
        }
        // Depends on ORDER BY mc.rowid: the last row carries the highest rowid and becomes the
        // next lower bound.
        after = rows.last()[0] as Long
    }
}

/**
 * Returns only the first result row, or null when none matches; callers turn null into their own
 * fault code.
 */
private fun row(index: ArchiveIndex, sql: String, vararg args: Any?): Array<Any?>? =
    index.c.rows(sql, *args).firstOrNull()

/**
 * A null kind becomes the empty string, which never equals any kind the callers expect; deleted
 * and hidden are true only when the column holds exactly 1.
 */
private fun findVersion(index: ArchiveIndex, id: String, revision: Long): Ver? =
    row(index, "SELECT kind,deleted,hidden FROM v WHERE id=? AND rev=?", id, revision)?.let { row ->
        Ver(row[0] as String? ?: "", row[1] == 1L, row[2] == 1L)
    }

private fun semanticFault(kind: String, problem: String): BackupFault =
    BackupFault("semantic:$kind:$problem")

/**
 * The receiver is the seconds column and nanosField the nanoseconds column of the same row; both
 * must be Long, and the nanoseconds are narrowed to Int.
 */
private fun Any?.toInstant(nanosField: Any?): BInstant =
    BInstant(this as Long, (nanosField as Long).toInt())

/**
 * Revisions arrive as decimal strings in the context JSON and are parsed to Long to match the
 * integer rev columns.
 */
private fun parseRevision(value: Any?): Long = (value as String).toLong()

// Checks a grouped sleep's members against the recorded selection and its source.
private fun group(
    index: ArchiveIndex,
    list: ArrayList<Any?>,
    representative: String,
    sourceKind: String,
    source: String,
    sourceRev: Long,
    selection: BackupSourceContext.Selection?,
    fail: (String) -> BackupFault,
) {
    // A group must hold between 1 and 32 members; both an empty group and a 33-member group fail
    // as source_context.
    if (list.isEmpty() || list.size > 32)
      throw fail("source_context")
    data class Member(
        val o: BackupSourceContext.Original,
        val rev: Long,
        val accepted: Boolean,
        val device: String?,
    )
    val members = ArrayList<Member>()
    // Member ids must be unique; a repeated id fails as source_context before any lookup.
    val seen = HashSet<String>()
    for (item in list) {
        val member = jObj(item)!!
        val id = member["id"] as String
        val revision = parseRevision(member["revision"])
        val accepted = jBool(member["accepted"])
        if (!seen.add(id))
          throw fail("source_context")
        // Each member must be a sleep version present in ce at the given revision; ce.package and
        // ce.device feed the selection check below.
        val stored = row(
            index,
            "SELECT ce.s,ce.n,ce.es,ce.en,ce.health,ce.package,ce.device,v.deleted FROM ce " +
                "JOIN v ON v.id=ce.id AND v.rev=ce.rev WHERE ce.id=? AND ce.rev=? AND v.kind='sleep'",
            id,
            revision,
        ) ?: throw fail("source_input")
        val original = BackupSourceContext.Original(
            id,
            stored[0].toInstant(stored[1]),
            stored[2]?.toInstant(stored[3]),
            stored[4] == 1L,
            stored[5] as String?,
            stored[7] == 1L,
        )
        members.add(Member(original, revision, accepted, stored[6] as String?))
    }
    // Groups with several members need grouping not switched off (a null selection or a null
    // groupSimilar passes). Each member must be a candidate, every pair similar, and members
    // strictly ascending by compare. Three members give three pair checks and two ordering checks.
    if (members.size > 1) {
        if (selection?.groupSimilar == false)
          throw fail("source_input")
        for (i in 0 until members.size) {
            if (!BackupSourceContext.candidate(members[i].o))
              throw fail("source_input")
            for (j in i + 1 until members.size) {
                if (!BackupSourceContext.similar(members[i].o, members[j].o))
                  throw fail("source_input")
            }
            if (i > 0 && BackupSourceContext.compare(members[i - 1].o, members[i].o) >= 0)
              throw fail("source_input")
        }
    }
    // When a selection exists, its verdict for each member's health flag, package and device must
    // equal the recorded accepted flag; a null verdict skips the member.
    for (member in members) {
        if (selection != null) {
            val accepts = selection.accepts(member.o.health, member.o.pkg, member.device)
            if (accepts != null && accepts != member.accepted)
              throw fail("source_input")
        }
    }
    // The first accepted member in list order must be the representative sleep, so a group whose
    // accepted member appears after another accepted one fails.
    val accepted = members.firstOrNull { it.accepted }
    if (accepted == null || accepted.o.id != representative)
      throw fail("source_input")
    // Resolves which member the provenance points at: original must name the representative at the
    // accepted member's revision; author reads the ca target and any other kind reads the ov
    // target.
    val target = when (sourceKind) {
        "original" ->
            if (source != representative || sourceRev != accepted.rev) null else source
        "author" ->
            index.c.scalar("SELECT target FROM ca WHERE id=? AND rev=?", source, sourceRev) as String?
        else ->
            index.c.scalar("SELECT target FROM ov WHERE id=? AND rev=?", source, sourceRev) as String?
    }
    // The resolved target must be one of the group's own members.
    if (target == null || members.none { it.o.id == target })
      throw fail("source_input")
}

@Throws(BackupFault::class)
private fun checkContext(
    index: ArchiveIndex,
    kind: String,
    commentParent: String,
    context: LinkedHashMap<String, Any?>,
    factDay: String,
) {
    val format = context["format"] as String
    // Only two formats are accepted; day-2 requires a group on every sleep and day-1 forbids one.
    val dayTwo = format == "comment-day-2"
    if (!dayTwo && format != "comment-day-1")
      throw semanticFault(kind, "source_context")
    val parent = jObj(context["parent"])!!
    val parentKind = parent["kind"] as String
    val parentId = parent["id"] as String
    val parentRevision = parseRevision(parent["revision"])
    val dayText = context["day"] as String
    val day = LocalDate.parse(dayText)
    // LocalDate.parse above rejects malformed days; the match with the fact's day is an exact text
    // comparison.
    if (dayText != factDay)
      throw semanticFault(kind, "source_day")
    if (parentId != commentParent)
      throw semanticFault(kind, "source_parent")
    // The referenced parent revision must exist with the declared kind and not be deleted; a
    // hidden parent still passes.
    val target = findVersion(index, parentId, parentRevision)
    if (target == null || target.kind != parentKind ||
        target.deleted)
      throw semanticFault(kind, "source_parent")
    // Parents in DATED carry a plain day and take the else branch; all others need an instant and
    // a day window.
    if (parentKind !in BackupSourceContext.DATED) {
        val window = jObj(context["window"])
        if (context["instant"] == null || window == null)
          throw semanticFault(kind, "source_context")
        val instant = BackupSourceContext.read(context["instant"])
        // The fact instant comes from ms for metrics, and from the ce start for events unless a
        // timed author assertion overrides it.
        val fact = when (parentKind) {
            "metric" -> {
                if (context["author"] != null)
                  throw semanticFault(kind, "source_context")
                row(index, "SELECT s,n FROM ms WHERE id=? AND rev=?", parentId, parentRevision)
                    ?.let { it[0].toInstant(it[1]) }
                    ?: throw semanticFault(kind, "source_parent")
            }
            in BackupSourceContext.EVENTS -> {
                val event = row(index, "SELECT s,n FROM ce WHERE id=? AND rev=?", parentId, parentRevision)
                    ?: throw semanticFault(kind, "source_parent")
                val eventInstant = event[0].toInstant(event[1])
                val timedInstant = jObj(context["author"])?.let { author ->
                    val authorId = author["id"] as String
                    val authorRevision = parseRevision(author["revision"])
                    // Exactly one distinct author id may target the parent, and it must be the one
                    // named in the context.
                    if (index.c.scalar("SELECT count(DISTINCT id) FROM ca WHERE target=?", parentId)
                          != 1L ||
                        index.c.scalar("SELECT id FROM ca WHERE target=? LIMIT 1", parentId)
                          != authorId)
                      throw semanticFault(kind, "source_parent")
                    val assertion = row(
                        index, "SELECT target,timed,s,n FROM ca WHERE id=? AND rev=?",
                        authorId, authorRevision,
                    ) ?: throw semanticFault(kind, "source_parent")
                    if (assertion[0] != parentId)
                      throw semanticFault(kind, "source_parent")
                    val current = findVersion(index, authorId, authorRevision)
                    if (current == null || current.deleted)
                      throw semanticFault(kind, "source_parent")
                    // A timed assertion supplies its own instant; an untimed one falls back to the
                    // event's start.
                    if (assertion[1] == 1L)
                      assertion[2].toInstant(assertion[3])
                    else eventInstant
                } ?: eventInstant
                timedInstant
            }
            else -> throw semanticFault(kind, "source_context")
        }
        // The stored instant must equal the recomputed one; a mismatch is reported as source_day.
        if (instant != fact) throw semanticFault(kind, "source_day")
        val zone = window["zone"] as String
        // The zone must use the day-windows-1 algorithm, be 1 to 64 characters long and be
        // accepted by BackupZones.valid.
        if (window["algorithm"] != "day-windows-1" || zone.isEmpty() ||
            zone.length > 64 || !BackupZones.valid(zone))
          throw semanticFault(kind, "source_context")
        val rollover = jInt(window["rolloverHour"])
        val rule = jInt(window["dayRule"])
        val now = BackupSourceContext.read(window["now"])
        // The logical day is the zone-local date of the instant's seconds, before any rollover
        // hour is applied.
        val logicalDay = BackupZones.date(zone, instant.s)
        val selection = jObj(window["settings"])?.let { ref ->
            val id = ref["id"] as String
            val expectedRevision = parseRevision(ref["revision"])
            val stored = row(
                index,
                "SELECT zone,rollover,rule,group_similar,mode,sources " +
                    "FROM sv WHERE id=? AND rev=?",
                id,
                expectedRevision,
            ) ?: throw semanticFault(kind, "source_input")
            // The stored zone and rollover are compared only when their columns are non-null; the
            // rule is always compared.
            if ((stored[0] is String && stored[0] != packageId(zone)) ||
                (stored[1] is Long && stored[1] != rollover.toLong()) ||
                stored[2] != rule.toLong())
              throw semanticFault(kind, "source_input")
            // The sources JSON becomes (package, device, enabled) triples that Selection uses to
            // decide acceptance.
            val sources = jArr(parseJson((stored[5] as String).toByteArray()))!!.map { item ->
                val source = jObj(item)!!
                Triple(
                    source["package"] as String,
                    source["device"] as String?,
                    jBool(source["enabled"]),
                )
            }
            BackupSourceContext.Selection(
                (stored[3] as Long?)?.let { it == 1L },
                stored[4] as String,
                sources,
            )
        }
        // Boundaries cover the logical day and two days on either side.
        val observed = jArr(window["boundaries"])!!
        // Exactly five boundaries are expected: position 0 must be the logical day minus two days
        // and position 4 the logical day plus two.
        if (observed.size != 5)
          throw semanticFault(kind, "source_context")
        val boundaries = HashMap<LocalDate, BackupSourceContext.Boundary>()
        repeat(5) { position ->
            val raw = jObj(observed[position])!!
            val rawDay = raw["day"] as String
            val expectedDay = LocalDate.parse(rawDay)
            if (expectedDay != logicalDay.plusDays((position - 2).toLong()))
              throw semanticFault(kind, "source_context")
            // An entry with an id must point at a visible, undeleted boundary whose stored day
            // matches; an entry without an id adds nothing to the map, but a revision without an
            // id is rejected.
            if (raw["id"] != null) {
                val id = raw["id"] as String
                val revision = parseRevision(raw["revision"])
                val version = findVersion(index, id, revision)
                if (version == null || version.kind != "boundary" || version.deleted || version.hidden)
                  throw semanticFault(kind, "source_input")
                val stored = row(
                    index,
                    "SELECT day,ss,sn,es,en,zone,rule,mode FROM bv WHERE id=? AND rev=?",
                    id,
                    revision,
                ) ?: throw semanticFault(kind, "source_input")
                if (stored[0] != rawDay)
                  throw semanticFault(kind, "source_input")
                boundaries[expectedDay] = BackupSourceContext.Boundary(
                    stored[1].toInstant(stored[2]), stored[3].toInstant(stored[4]),
                    stored[5] as String, (stored[6] as Long).toInt(), stored[7] as String?,
                )
            } else if (raw["revision"] != null) {
                throw semanticFault(kind, "source_context")
            }
        }
        val observedSleeps = jArr(window["sleeps"])!!
        // At most 64 sleeps, each id unique and each one a known sleep.
        if (observedSleeps.size > 64)
          throw semanticFault(kind, "source_context")
        val sleeps = ArrayList<BackupSourceContext.Sleep>()
        val ids = HashSet<String>()
        observedSleeps.forEach { item ->
            val value = jObj(item)!!
            val sleepId = value["id"] as String
            if (!ids.add(sleepId))
              throw semanticFault(kind, "source_context")
            if (dayTwo != value.containsKey("group"))
              throw semanticFault(kind, "source_context")
            val start = BackupSourceContext.read(value["start"])
            val end = BackupSourceContext.read(value["end"])
            if (index.c.scalar("SELECT 1 FROM v WHERE id=? AND kind='sleep' LIMIT 1", sleepId) == null)
              throw semanticFault(kind, "source_input")
            val provenance = jObj(value["source"])!!
            val sourceKind = provenance["kind"] as String
            val sourceId = provenance["id"] as String
            val sourceRevision = parseRevision(provenance["revision"])
            val sourceStart: BInstant
            val sourceEnd: BInstant
            // Each sleep's recorded start and end must come from its provenance: the original
            // sleep itself, a timed author assertion on a sleep, or an override whose kind is
            // override.
            when (sourceKind) {
                "original" -> {
                    val version = findVersion(index, sourceId, sourceRevision)
                    if (sourceId != sleepId || version == null || version.kind != "sleep" || version.deleted)
                      throw semanticFault(kind, "source_input")
                    val represented = row(
                        index, "SELECT s,n,es,en FROM ce WHERE id=? AND rev=?",
                        sourceId, sourceRevision,
                    ) ?: throw semanticFault(kind, "source_input")
                    // An original sleep without a stored end cannot bound a window and is
                    // rejected.
                    if (represented[2] == null)
                      throw semanticFault(kind, "source_input")
                    sourceStart = represented[0].toInstant(represented[1])
                    sourceEnd = represented[2].toInstant(represented[3])
                }
                "author" -> {
                    val assertion = row(
                        index,
                        "SELECT target,timed,s,n,es,en FROM ca WHERE id=? AND rev=?",
                        sourceId,
                        sourceRevision,
                    ) ?: throw semanticFault(kind, "source_input")
                    if (index.c.scalar(
                            "SELECT 1 FROM v WHERE id=? AND kind='sleep' LIMIT 1",
                            assertion[0] as String,
                        ) == null ||
                        assertion[1] != 1L ||
                        assertion[4] == null)
                      throw semanticFault(kind, "source_input")
                    // Rejects both a missing version (null) and a deleted one.
                    if (findVersion(index, sourceId, sourceRevision)?.deleted != false)
                      throw semanticFault(kind, "source_input")
                    sourceStart = assertion[2].toInstant(assertion[3])
                    sourceEnd = assertion[4].toInstant(assertion[5])
                }
                else -> {
                    val override = row(
                        index,
                        "SELECT target,ss,sn,es,en FROM ov WHERE id=? AND rev=?",
                        sourceId, sourceRevision,
                    ) ?: throw semanticFault(kind, "source_input")
                    val version = findVersion(index, sourceId, sourceRevision)
                    if (index.c.scalar(
                            "SELECT 1 FROM v WHERE id=? AND kind='sleep' LIMIT 1",
                            override[0] as String,
                        ) == null ||
                        override[1] == null ||
                        override[3] == null ||
                        version == null ||
                        version.kind != "override" ||
                        version.deleted)
                      throw semanticFault(kind, "source_input")
                    sourceStart = override[1].toInstant(override[2])
                    sourceEnd = override[3].toInstant(override[4])
                }
            }
            // Day-2 group checks run before the time comparison, so group faults take precedence.
            if (dayTwo)
              group(
                  index, jArr(value["group"])!!, sleepId, sourceKind, sourceId, sourceRevision, selection,
              ) { semanticFault(kind, it) }
            if (sourceStart != start || sourceEnd != end)
              throw semanticFault(kind, "source_input")
            // Each sleep must also qualify for the logical day in this zone at the recorded now.
            if (!BackupSourceContext.qualifies(start, end, now, zone, logicalDay))
              throw semanticFault(kind, "source_input")
            sleeps += BackupSourceContext.Sleep(sleepId, start, end)
        }
        // pick recomputes the window from the instant, rollover, boundaries and sleeps; a null
        // result fails as source_day.
        val picked = BackupSourceContext.pick(
            instant, zone, rollover, now, boundaries, sleeps,
        ) ?: throw semanticFault(kind, "source_day")
        // The recomputed day, start, end and window zone must all equal the stored values.
        if (picked.day != day || picked.start != BackupSourceContext.read(window["start"]) ||
            picked.end != BackupSourceContext.read(window["end"]) ||
            picked.zone != window["windowZone"])
          throw semanticFault(kind, "source_day")
    } else {
        // Dated parents may not carry an author, instant or window, and their dv day text must
        // equal the context day.
        if (context["author"] != null || context["instant"] != null || context["window"] != null)
          throw semanticFault(kind, "source_context")
        val contextual = index.c.scalar("SELECT day FROM dv WHERE id=? AND rev=?", parentId, parentRevision)
        if (contextual != dayText)
          throw semanticFault(kind, "source_day")
    }
}
