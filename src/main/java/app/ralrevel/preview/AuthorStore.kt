/*
 * Reads, creates and edits user-authored health entries by layering a local pending copy over the
 * latest synced core revision. Loading builds an AuthorEditor that holds the pending generation
 * and the core revision it was based on. Every write reloads inside a transaction and throws
 * "stale_editor" or "stale_resolution" when those numbers or the status have changed. A write
 * stores a new generation through AuthorNative, upserts the author_pending row, moves staged meal
 * photos to pending and calls AuthorOutbox.prepare. Grouped targets go to GroupAuthors instead.
 */
package app.ralrevel.preview

import android.util.Base64
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class AuthorStore(private val s: NativeStore) {
    private val authorNative = AuthorNative(s)
    /**
     * The group is looked up with the current settings context and dropped unless it is grouped,
     * so loadKnown uses the single-entry path for ungrouped targets.
     */
    fun load(target: ByteArray): AuthorEditor = s.readSnapshot {
        loadKnown(target, HealthGroupReader(s).groupOf(target, SettingsStore(s).context())?.takeIf { it.grouped })
    }

    // Uses the group editor when the target belongs to a group, else the single-entry editor.
    internal fun loadKnown(target: ByteArray, group: CoreGroup?): AuthorEditor = s.readSnapshot {
        if (group != null && group.grouped) GroupAuthors(s, this).editor(group) else single(target)
    }

    internal fun single(target: ByteArray): AuthorEditor {
        val source = authorNative.source(target)
        // The pending row, if any, comes back as an untyped list of id, generation, base revision,
        // status and kind; visibility rows are ignored here.
        val p = s.query("SELECT id,generation,base_rev,status,kind FROM author_pending WHERE target=? AND kind<>'visibility'", target).use { c -> if (c.moveToFirst()) listOf(c.getBlob(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4)) else null }
        // Finds the latest non-deleted core revision for the target, newest change time first.
        val core = s.query("SELECT a.id,a.rev FROM core_author a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE a.target=? AND e.deleted=0 ORDER BY a.changed_s DESC,a.changed_n DESC LIMIT 1", target).use { c -> if (c.moveToFirst()) c.getBlob(0) to c.getLong(1) else null }
        // A pending id wins over the core id; with neither, the id is derived by name from the
        // target in the same way create derives it.
        val id = p?.get(0) as? ByteArray ?: core?.first ?: uuid(UUID.nameUUIDFromBytes(("ralrevel-core-author:"+uuid(target)).toByteArray()).toString())
        val generation = p?.get(1) as? Long ?: 0L
        // While the pending copy is in conflict or retired, its stored base is ignored and the
        // latest core revision is reported, so saving or resolving from this editor rebases onto
        // that revision; with neither row the base is 0.
        val base = if (p != null && p[3] !in setOf("conflict","retired")) p[2] as Long else core?.second ?: 0L
        // A pending generation above 0 is read as the local copy, otherwise the core revision is
        // read; with neither, legacy overrides are used, which requires a server source.
        val value = if (generation > 0) authorNative.read(id, generation, true) else core?.let { authorNative.read(id, it.second) } ?: legacy(target, checkNotNull(source))
        val kind = source?.kind ?: run { val k=checkNotNull(p)[4] as String; if (k=="run") "exercise" else k }
        // Without a server source, the source is rebuilt from the pending row and the value must
        // have a time; a pending kind of "run" is reported as "exercise" and gets exercise type
        // 56.
        val src = source ?: AuthorSource(kind, value.title, value.text, checkNotNull(value.time), if (p!![4]=="run") 56 else null, value.exercise, value.meal, false, false)
        return AuthorEditor(uuid(id), generation, base, value, src, p?.get(3) as? String ?: "synced")
    }

    /**
     * Takes the title and the time from separate queries, each picking the newest visible,
     * non-historical override and breaking ties by id. The time keeps the server source's zone and
     * leaves both offsets null.
     */
    private fun legacy(target: ByteArray, source: AuthorSource): AuthorValue {
        var v = AuthorValue(uuid(target))
        s.query("SELECT o.title FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.title IS NOT NULL AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1", target).use { c -> if (c.moveToFirst()) v = v.copy(v.target, false, String(c.getBlob(0))) }
        s.query("SELECT o.start_s,o.start_n,o.end_s,o.end_n FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.time_set=1 AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1", target).use { c -> if (c.moveToFirst()) v=v.copy(time=AuthorTime(Instant.ofEpochSecond(c.getLong(0),c.getInt(1).toLong()), if(c.isNull(2)) null else Instant.ofEpochSecond(c.getLong(2),c.getInt(3).toLong()), source.time.zone,null,null)) }
        return v
    }

    fun create(kind: String, value: AuthorValue): ByteArray = s.transaction {
        // Only sleep, exercise, run and meal are accepted, and run is validated as exercise.
        require(kind in setOf("sleep","exercise","run","meal")); validate(value, if(kind=="run") "exercise" else kind)
        // The target must not exist in entity yet, and the derived pending id must be unused; the
        // first generation is 1, with base revision 0.
        val target=uuid(value.target); check(s.scalar("SELECT count(*) FROM entity WHERE id=?",target)==0L)
        val id=uuid(UUID.nameUUIDFromBytes(("ralrevel-core-author:"+value.target).toByteArray()).toString()); check(s.scalar("SELECT count(*) FROM author_pending WHERE id=?",id)==0L)
        authorNative.put(id,1,value.copy(changed=Instant.now()),true)
        s.insert("author_pending","id,target,kind,generation,base_rev,status",listOf(id,target,kind,1,0,"pending"))
        activatePhotos(value); AuthorOutbox(s).prepare(); target
    }

    fun save(editor: AuthorEditor, value: AuthorValue, rebaseConfirmed: Boolean = false): ByteArray = s.transaction {
        val target=uuid(value.target);require(value.target==editor.value.target);val current=load(target)
        // Optimistic check: the editor's group, generation and base must still match a fresh load,
        // and a conflicted or retired entry is overwritten only when rebaseConfirmed is set.
        if(current.group!=editor.group)throw IllegalStateException("stale_editor")
        if(editor.group!=null)return@transaction GroupAuthors(s,this).save(editor,value,rebaseConfirmed){v,k->validate(v,k)}
        if(current.generation!=editor.generation||current.baseRev!=editor.baseRev||(!rebaseConfirmed&&current.status in setOf("conflict","retired")))throw IllegalStateException("stale_editor")
        // The next generation is one past the highest desired_author revision for the id; for
        // example, revisions 1 and 2 give 3.
        validate(value,editor.source.kind);val id=uuid(editor.id);val g=s.scalar("SELECT coalesce(max(rev),0)+1 FROM desired_author WHERE id=?",id)
        authorNative.put(id,g,value.copy(changed=Instant.now()),true)
        // The pending row's own kind is kept, so an entry created as "run" stays "run" even though
        // its source reports "exercise".
        val k=s.query("SELECT kind FROM author_pending WHERE id=?",id).use{c->if(c.moveToFirst())c.getString(0)else editor.source.kind}
        s.exec("INSERT OR REPLACE INTO author_pending VALUES(?,?,?,?,?,?)",id,target,k,g,editor.baseRev,"pending")
        // With rebaseConfirmed, the outbox refs for this id are resolved before the outbox is
        // prepared.
        if(rebaseConfirmed)AuthorOutbox(s).resolveRefs(id); activatePhotos(value); AuthorOutbox(s).prepare(); target
    }

    // Removes or replaces one item of the displayed meal; fails when the meal no longer matches what was displayed.
    fun changeMealItem(target: ByteArray, displayed: AuthorMealValue, index: Int, replacement: AuthorFoodValue?) = s.transaction {
        // The meal falls back to the source meal when the local value has none.
        val e=load(target); val m=e.value.meal ?: e.source.meal
        // Comparing items with the displayed list rejects edits made on a view that has since
        // changed; an out-of-range index is rejected the same way.
        if(e.source.kind!="meal"||e.source.deleted||e.group!=null||e.status in setOf("conflict","retired")||m==null||m.items!=displayed.items)throw IllegalStateException("stale_editor")
        val items=(m.items.orEmpty()).toMutableList(); if(index !in items.indices)throw IllegalStateException("stale_editor")
        if(replacement==null)items.removeAt(index)else items[index]=replacement
        // Nothing is saved when the new list equals the current one, for example when an item is
        // replaced by an equal one.
        if(items!=m.items)save(e,e.value.copy(meal=m.withPositions(items)))
    }

    /**
     * Composes the portion onto the current value and writes it together with the portion record,
     * keeping the pending base revision; grouped, non-meal, conflicted and deleted entries are
     * refused.
     */
    fun addPortion(target: ByteArray, portion: MealPortion): ByteArray = s.transaction {
        val editor = load(target)
        if (editor.group != null || editor.source.kind != "meal") throw IllegalStateException("Добавлять порцию можно только к еде")
        if (editor.status in setOf("conflict","retired")) throw IllegalStateException("Запись в конфликте: сначала выберите версию; порция осталась в форме")
        if (editor.source.deleted) throw IllegalStateException("Запись удалена")
        val value = MealPortions.compose(editor, portion)
        validate(value, "meal")
        writePortion(editor, editor.baseRev, value, portion, rebase = false)
        target
    }

    /**
     * Returns only the portion stored for the current pending generation, so after a plain save
     * the earlier portion is no longer returned.
     */
    fun portion(target: ByteArray): MealPortion? =
        s.query("SELECT r.portion FROM author_pending p JOIN meal_portion r ON r.id=p.id AND r.generation=p.generation WHERE p.target=? AND p.kind<>'visibility'", target).use { c ->
            if (c.moveToFirst()) MealPortion.read(JSONObject(String(c.getBlob(0))))
            else null
        }

    /**
     * Returns the same editor as load, but with the latest core value (or an empty value for the
     * target) and status "synced"; generation and base stay as loaded.
     */
    fun canonicalEditor(target: ByteArray): AuthorEditor = s.readSnapshot {
        val e=load(target)
        val core=s.query("SELECT a.id,a.rev FROM core_author a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE a.target=? AND e.deleted=0 ORDER BY a.changed_s DESC,a.changed_n DESC LIMIT 1",target).use{c->if(c.moveToFirst())c.getBlob(0) to c.getLong(1)else null}
        val base=core?.let{authorNative.read(it.first,it.second)}?:AuthorValue(e.value.target)
        e.copy(value=base,status="synced")
    }

    /**
     * For a conflicted or retired entry whose generation still matches, the saved portion is
     * composed again onto the server value instead of the local one and written with rebase.
     * Because load reports the core revision as base in this state, the new pending row is based
     * on that revision.
     */
    fun reapplyPortion(target: ByteArray, expectedGeneration: Long): ByteArray = s.transaction {
        val e=load(target)
        if(e.generation!=expectedGeneration||e.status !in setOf("conflict","retired"))throw IllegalStateException("stale_resolution")
        val p=portion(target)?:throw IllegalStateException("Порция не найдена")
        val v=MealPortions.compose(canonicalEditor(target),p)
        validate(v,"meal"); writePortion(e,e.baseRev,v,p,true); target
    }

    /**
     * Performs the same write as save, plus a meal_portion row keyed by id and the new generation
     * that holds the portion's canonical wire JSON.
     */
    private fun writePortion(current: AuthorEditor, baseRev: Long, next: AuthorValue, portion: MealPortion, rebase: Boolean) {
        val id=uuid(current.id);val g=s.scalar("SELECT coalesce(max(rev),0)+1 FROM desired_author WHERE id=?",id)
        authorNative.put(id,g,next.copy(changed=Instant.now()),true)
        val k=s.query("SELECT kind FROM author_pending WHERE id=?",id).use{c->if(c.moveToFirst())c.getString(0)else"meal"}
        s.exec("INSERT OR REPLACE INTO author_pending VALUES(?,?,?,?,?,?)",id,uuid(next.target),k,g,baseRev,"pending")
        s.insert("meal_portion","id,generation,target,portion",listOf(id,g,uuid(next.target),canonical(portion.wire()).toByteArray()))
        if(rebase)AuthorOutbox(s).resolveRefs(id); activatePhotos(next);AuthorOutbox(s).prepare()
    }

    fun comment(target: ByteArray, text: String) = EntryActions(s).comment(target, text)
    /**
     * Each comment is formatted as "instant · text · status", oldest first.
     */
    fun comments(target: ByteArray): List<String> =
        s.query("SELECT at_s,at_n,text,status FROM author_comment WHERE parent=? ORDER BY at_s,at_n", target).use { c -> buildList { while (c.moveToNext()) add("${Instant.ofEpochSecond(c.getLong(0),c.getInt(1).toLong())} · ${String(c.getBlob(2))} · ${c.getString(3)}") } }

    /**
     * With keep false, the pending row is deleted so the core revision shows again; this is
     * refused while no server source exists. With keep true, the editor's value is stored as the
     * next generation and marked pending against the editor's base, which for a conflicted entry
     * is the latest core revision.
     */
    fun resolve(editor: AuthorEditor, keep: Boolean) = s.transaction {
        if (editor.group != null) { GroupAuthors(s, this).resolve(editor, keep); return@transaction }
        val c=load(uuid(editor.value.target));if(c.group!=null)throw IllegalStateException("stale_resolution");if(c.generation!=editor.generation||c.baseRev!=editor.baseRev||c.status !in setOf("conflict","retired"))throw IllegalStateException("stale_resolution")
        if(!keep && authorNative.source(uuid(editor.value.target))==null)throw IllegalStateException("Серверной версии пока нет; исправьте локальную запись")
        if(!keep)s.exec("DELETE FROM author_pending WHERE id=?",uuid(editor.id))else{val g=editor.generation+1;authorNative.put(uuid(editor.id),g,editor.value.copy(changed=Instant.now()),true);s.exec("UPDATE author_pending SET generation=generation+1,base_rev=?,status='pending' WHERE id=?",editor.baseRev,uuid(editor.id))}
        AuthorOutbox(s).resolveRefs(uuid(editor.id));AuthorOutbox(s).prepare()
    }

    fun manualBody(editor: AuthorEditor): JSONObject {
        // Builds the JSON body of a manually authored entry; the details depend on the kind.
        val value=editor.value;val timed=editor.time;val kind=editor.source.kind
        val details=when(kind){
            "meal"->json("meal" to null)
            "sleep"->json("stages" to JSONArray())
            "exercise"->json("exerciseType" to editor.source.exerciseType,"laps" to JSONArray(),"manualWorkout" to null)
            else->error("manual_kind")
        }
        // legacyKey is the Base64 of the target string's bytes without line breaks; received
        // repeats the changed time used for updated.
        return json("type" to kind,"legacyKey" to Base64.encodeToString(value.target.toByteArray(),Base64.NO_WRAP),
            "title" to editor.title,
            "text" to editor.text,
            "start" to instant(timed.start),"end" to timed.end?.let(::instant),"zone" to timed.zone,"origin" to "USER",
            "record" to null,"package" to null,"device" to null,"modified" to null,"sourceVersion" to "0","sourceRevision" to "0",
            "updated" to instant(value.changed),"received" to instant(value.changed),"startOffset" to timed.startOffset,"endOffset" to timed.endOffset,"details" to details)
    }

    internal fun validate(v: AuthorValue, kind: String) {
        // ZoneId.of throws on an unknown zone. Each offset must equal the zone's offset at that
        // instant: for a zone at UTC+3, startOffset must be 10800. Sleep and exercise need an end,
        // and an end equal to the start is allowed.
        v.time?.let { t -> ZoneId.of(t.zone); require(t.end==null||t.end>=t.start){"Конец раньше начала"}; if(kind in setOf("sleep","exercise"))require(t.end!=null){"Укажите конец"}; t.startOffset?.let{require(ZoneId.of(t.zone).rules.getOffset(t.start).totalSeconds==it){"Неверный UTC offset начала"}}; t.endOffset?.let{t.end?.let{end->require(ZoneId.of(t.zone).rules.getOffset(end).totalSeconds==it){"Неверный UTC offset конца"}}} }
        // Meal data is allowed only on meal entries, and exercise data only on exercise entries.
        require(v.meal==null||kind=="meal"); require(v.exercise==null||kind=="exercise")
        // When totalsManual is false, the meal must equal its totals recomputed from its items.
        require((v.meal?.items.orEmpty()).size<=256&&(v.meal?.photos.orEmpty()).size<=64){"Слишком много продуктов или фотографий в одной записи"}; v.meal?.let{m->require(m.totalsManual!=false||AuthorNutrition.items(m,m.items)==m){"Итоги по составу требуют пересчёта"}}
        val estimates=v.meal?.estimates.orEmpty()
        // Allows at most 32 estimates, each with 1 to 12 named items and a distinct requestId.
        require(estimates.size<=32&&estimates.all{it.items.size in 1..12&&it.items.all{f->f.name?.isNotBlank()==true}}&&estimates.map{it.requestId}.toSet().size==estimates.size){"Неверная история оценки"}
        (listOf(v.exercise?.meters,v.exercise?.calories)+v.meal?.let{listOf(it.calories,it.protein,it.fat,it.carbs,it.portionGrams)+it.items.orEmpty().flatMap{i->listOf(i.grams,i.gramsMin,i.gramsMax,i.calories,i.protein,i.fat,i.carbs)}+estimates.flatMap{e->e.items.flatMap{i->listOf(i.grams,i.gramsMin,i.gramsMax,i.calories,i.protein,i.fat,i.carbs)}}}.orEmpty()).forEach{d->d?.let{require(it.isFinite()&&it>=0){"Неверное число"}}}
        // The canonical wire form must fit in 65536 bytes.
        require(canonical(v.wire()).toByteArray().size<=65536,{"Запись превышает размер одной порции"})
    }
    /**
     * Only photos still staged become pending; photos in any other state are left unchanged.
     */
    private fun activatePhotos(v: AuthorValue) = v.meal?.photos.orEmpty().forEach { s.exec("UPDATE author_file SET status='pending' WHERE id=? AND status='staged'",uuid(it.file)) }
}
