/*
 * Builds one shared author editor for a group of core members and writes edits or conflict
 * resolutions to every member of that group. The editor starts from the group's author value, or a
 * blank one keyed to the representative, and falls back to legacy title and time data when the
 * group has no author. Saving and resolving both reload the group first, and they throw
 * IllegalStateException when the caller's editor no longer matches. Each write stamps all members
 * with one shared change instant and ends by asking AuthorOutbox to prepare.
 */
package app.ralrevel.preview

import java.time.Instant

internal class GroupAuthors(private val s: NativeStore, private val store: AuthorStore) {
    private val authorNative = AuthorNative(s)
    fun editor(g: CoreGroup): AuthorEditor {
        // Loads every member's editor up front, and the representative's editor supplies the id,
        // generation, base revision and source for the group editor.
        val rep=g.representative; val members=g.members; val editors=members.associate{it.key to store.single(it.id)}
        val anchor=editors.getValue(rep.key)
        var value=g.author?.let{editors.getValue(it.key).value} ?: AuthorValue(rep.key)
        value=value.copy(target=rep.key)
        // Only when the group has no author and the title still comes from the source, the stored
        // override title of the legacy entry replaces it, decoded from UTF-8 bytes.
        if(g.author==null && value.titleSource){val legacy=g.legacyTitle;if(legacy!=null){s.query("SELECT o.title FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.id=?",arrayOf<Any>(legacy)).use{if(it.moveToFirst()&&!it.isNull(0))value=value.copy(titleSource=false,title=String(it.getBlob(0),Charsets.UTF_8))}}}
        // Among members with a legacy time, the latest legacyTimeChanged wins, members with no
        // change stamp rank lowest, and ties go to the higher legacyTime UUID.
        if(g.author==null && value.time==null){val chosen=members.filter{it.legacyTime!=null}.maxWithOrNull(compareBy(nullsFirst(naturalOrder())){m:CoreMember->m.legacyTimeChanged}.thenBy{uuid(it.legacyTime!!)});if(chosen!=null)value=value.copy(time=AuthorTime(chosen.legacyStart!!,chosen.legacyEnd,anchor.source.time.zone,null,null))}
        return AuthorEditor(anchor.id,anchor.generation,anchor.baseRev,value,anchor.source,g.status,token(g,editors))
    }
    // Fingerprint of every member's editor state, used to detect stale editors
    private fun token(g:CoreGroup,editors:Map<String,AuthorEditor>)=g.members.sortedBy{it.key}.joinToString(";"){m->editors.getValue(m.key).let{"${m.key}|${it.id}|${it.generation}|${it.baseRev}|${it.status}"}}
    /**
     * Builds an Instant from the seconds and nanoseconds columns, and gives null when no row
     * matches or the seconds column is null.
     */
    private fun changedLatest(sql:String,bs:ByteArray):Instant?=s.query(sql,arrayOf<Any>(bs)).use{if(it.moveToFirst()&&!it.isNull(0))Instant.ofEpochSecond(it.getLong(0),it.getInt(1).toLong()) else null}
    // Returns now, or just after the latest known change if the clock has not moved past it
    private fun changed(members:List<CoreMember>):Instant{val last=members.flatMap{listOf(changedLatest("SELECT a.changed_s,a.changed_n FROM core_author a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE a.target=? ORDER BY a.changed_s DESC,a.changed_n DESC LIMIT 1",it.id),changedLatest("SELECT changed_s,changed_n FROM desired_author WHERE target=? ORDER BY changed_s DESC,changed_n DESC LIMIT 1",it.id))}.filterNotNull().maxOrNull();val now=Instant.now();return if(last==null||now.isAfter(last))now else last.plusNanos(1)}
    /**
     * Reloads the group that holds the target, and a missing or ungrouped group means the editor
     * is stale.
     */
    private fun current(target:ByteArray):Pair<CoreGroup,AuthorEditor>{val g=HealthGroupReader(s).groupOf(target,SettingsStore(s).context())?.takeIf{it.grouped}?:throw IllegalStateException("stale_editor");return g to editor(g)}
    fun save(editor:AuthorEditor,value:AuthorValue,rebaseConfirmed:Boolean,validate:(AuthorValue,String)->Unit):ByteArray{
        // A group mismatch is always stale, and conflict or retired members may be overwritten
        // only with rebase confirmation.
        val target=uuid(value.target);val(group,currentEditor)=current(target); if(currentEditor.group!=editor.group)throw IllegalStateException("stale_editor"); if(!rebaseConfirmed && currentEditor.status in setOf("conflict","retired"))throw IllegalStateException("stale_editor")
        validate(value,editor.source.kind);val changed=changed(group.members)
        // Each member gets the next desired revision, which is 1 when none exists yet, and an
        // existing pending kind is kept over the source kind.
        for(member in group.members){val before=store.single(member.id);val id=uuid(before.id);val rev=s.scalar("SELECT coalesce(max(rev),0)+1 FROM desired_author WHERE id=?",arrayOf(id));authorNative.put(id,rev,value.copy(target=member.key,changed=changed),true);val kind=s.query("SELECT kind FROM author_pending WHERE id=?",arrayOf(id)).use{if(it.moveToFirst())it.getString(0)else before.source.kind};s.exec("INSERT OR REPLACE INTO author_pending VALUES(?,?,?,?,?,?)",arrayOf(id,member.id,kind,rev,before.baseRev,"pending"));if(rebaseConfirmed)AuthorOutbox(s).resolveRefs(id)}
        AuthorOutbox(s).prepare();return target
    }
    fun resolve(editor:AuthorEditor,keep:Boolean){
        // Resolution is allowed only while the current group is still in conflict or retired.
        val(group,currentEditor)=current(uuid(editor.value.target)); if(currentEditor.group!=editor.group||currentEditor.status !in setOf("conflict","retired"))throw IllegalStateException("stale_resolution")
        val changed=changed(group.members)
        // Members not in conflict or retired are skipped, and keeping writes the editor value at
        // generation plus one and marks the pending row pending again.
        for(member in group.members){val before=store.single(member.id);if(before.status !in setOf("conflict","retired"))continue;val id=uuid(before.id)
            // Discarding the local edit needs a server version to exist, and then the pending row
            // is deleted.
            if(!keep){if(authorNative.source(member.id)==null)throw IllegalStateException("Серверной версии пока нет; исправьте локальную запись");s.exec("DELETE FROM author_pending WHERE id=?",arrayOf(id))}
            else{val rev=before.generation+1;authorNative.put(id,rev,editor.value.copy(target=member.key,changed=changed),true);s.exec("UPDATE author_pending SET generation=generation+1,base_rev=?,status='pending' WHERE id=?",arrayOf(before.baseRev,id))}
            AuthorOutbox(s).resolveRefs(id)
        }
        AuthorOutbox(s).prepare()
    }
}
