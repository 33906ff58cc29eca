/*
 * Stages app-usage signals from a usage source in bounded time pages, then rebuilds session
 * records from every staged signal. `run` is driven by the checkpoint row named 'usage' (mode,
 * page cursor, end, reconcile token, watermark and boot). Each page either resumes a saved cursor
 * or plans a fresh forward or reconcile window of at most one hour. A page is staged in one
 * transaction, `rebuild` recomputes intervals and sessions, and a second transaction records
 * coverage and advances the checkpoint. `compact` deletes staged signals up to the latest
 * published closed session end, and `run` sends later signals at or before that point to
 * `pending_correction`.
 */
package app.ralrevel.preview

import java.io.File
import java.util.UUID
import org.json.JSONArray

/**
 * Default staging limits are 250,000 signals and 64 shl 20 = 67,108,864 estimated bytes.
 */
internal class UsageCollector(private val data:CollectorStore,private val port:UsageSourcePort,private val stagingSignalLimit:Int=250_000,private val stagingByteLimit:Long=64L shl 20){
    val s:NativeStore get()=data.s
    /**
     * When set, the next page throws inside the checkpoint transaction after staging and rebuild,
     * then clears itself. The checkpoint stays unadvanced and the 'usage-staging' coverage row
     * stays, which makes `compact` return 0.
     */
    var failBeforeCheckpoint=false
    /**
     * Writes the config row and the checkpoint in one transaction. The checkpoint floor and
     * watermark start at now minus one day, its window is [floor, now], and it records the current
     * boot id.
     */
    fun initialize(now:Long){
        val context=LocalDayReader(s,File(".")).context()
        s.transaction{
            s.insert("collector_config","singleton,device,cleanup_enabled,compacted_through,rule,zone,rollover",listOf(1,uuid(UUID.randomUUID().toString()),0,0,context.optInt("dayRule",1),context.getString("zone"),context.optInt("rolloverHour",0)))
            val floor=now-86_400_000
            s.insert("collector_checkpoint","name,mode,token,page,start_ms,end_ms,watermark,status,boot",listOf("usage","events",null,null,floor,now,floor,"ready",port.boot()))
        }
    }

    /**
     * Returns false when it stops early: incomplete sync without a settings entity, no permission,
     * an empty window, an unavailable page, backpressure, or a finished reconcile pass. Returns
     * true after maxPages pages.
     */
    fun run(now:Long=System.currentTimeMillis(),maxPages:Int=4):Boolean{
        if(SettingsStore(s).load().status in setOf("conflict","blocked","retired"))throw IllegalStateException("settings_rule_conflict")
        // Collection waits while sync rows are incomplete and the settings entity is still absent.
        if(s.readSnapshot{s.scalar("SELECT count(*) FROM sync WHERE complete=0")>0&&s.scalar("SELECT count(*) FROM entity WHERE id=?",uuid(SettingsStore.ID))==0L})return false
        initialize(now);if(!port.allowed()){s.exec("UPDATE collector_checkpoint SET status='permission' WHERE name='usage'");return false}; repeat(maxPages){
        val watermark=s.scalar("SELECT watermark FROM collector_checkpoint WHERE name='usage'")
        val plan=s.query("SELECT mode,page,end_ms,token,start_ms FROM collector_checkpoint WHERE name='usage'").use{cursor->
            check(cursor.moveToFirst())
            Plan(cursor.getString(0),if(cursor.isNull(1))null else cursor.getString(1).toLong(),cursor.getLong(2),if(cursor.isNull(3))null else cursor.getString(3).toLong(),cursor.getLong(4))
        }
        // A saved cursor continues its saved mode. Otherwise forward runs while the watermark is
        // behind now, and reconcile runs once it has caught up.
        val mode=if(plan.cursor!=null)plan.mode else if(watermark<now)"forward" else "reconcile"
        // A stored reconcile token is only reused while it lies inside the last week before the watermark.
        var start=if(plan.cursor!=null)plan.cursor else if(mode=="forward")maxOf(plan.floor,watermark-1_000*60*60) else plan.reconcile?.takeIf{it in maxOf(plan.floor,watermark-86_400_000*7)..<watermark}?:maxOf(plan.floor,watermark-86_400_000*7)
        // Example: watermark 10:00, now 10:20. Forward start is 9:00 and end is 10:20, so `to` is
        // 10:00 and the last hour is reread. The next page resumes cursor 10:00 and reads to
        // 10:20.
        val end=if(plan.cursor!=null)plan.end else if(mode=="forward")minOf(now,watermark+1_000*60*60) else minOf(watermark,start+1_000*60*60)
        val to=minOf(end,start+1_000*60*60)
        if(to<=start)return false
        // The plan is saved before reading, so a failed page resumes with the same mode, start and
        // end.
        if(plan.cursor==null)s.transaction{s.exec("UPDATE collector_checkpoint SET mode=?,page=?,end_ms=? WHERE name='usage'",mode,start.toString(),end)}
        // Reads at most 4096 signals. An unavailable page stores its reason, or "unavailable" when
        // the reason is empty.
        val page=port.read(start,to,4096);if(!page.available){s.exec("UPDATE collector_checkpoint SET status=? WHERE name='usage'",page.reason.ifEmpty{"unavailable"});return false}
        // Each page must advance at least 1 ms, stay within `to`, and hold only signals in [start,
        // through).
        check(start+1L<=page.through&&page.through<=to);check(page.signals.size<=4096&&page.signals.all{it.at in start..<page.through});
        // Keys already staged by an overlapping reread are not counted or inserted again.
        val fresh=page.signals.filter{s.scalar("SELECT count(*) FROM usage_signal WHERE `key`=?",it.key)==0L}
        val currentSignals=s.scalar("SELECT count(*) FROM usage_signal")
        val currentBytes=s.scalar("SELECT coalesce(sum(source_bytes),0) FROM usage_signal")
        // Reserve room for a boot barrier row when the boot id changed since the last page.
        val boundaryDelta=if(s.scalar("SELECT boot FROM collector_checkpoint WHERE name='usage'")!=port.boot().toLong())1 else 0
        // Byte estimate per signal is the UTF-8 app name length plus 96, matching `source_bytes`
        // in `insert`. A 5-byte name counts as 101.
        val delta=fresh.sumOf{it.app.toByteArray().size + 96}
        // Backpressure is decided before any write, so an over-limit page stages nothing.
        if(currentSignals+fresh.size+boundaryDelta>stagingSignalLimit||currentBytes+delta+boundaryDelta*96>stagingByteLimit){
            s.exec("UPDATE collector_checkpoint SET status='backpressure' WHERE name='usage'");return false
        }
        s.transaction{
            if(s.scalar("SELECT boot FROM collector_checkpoint WHERE name='usage'")!=port.boot().toLong()){
                val barrier=s.scalar("SELECT coalesce(max(at_ms),0) FROM usage_signal")
                // The barrier sits at the latest staged time with maximum order, so it sorts after
                // every signal at that instant.
                if(barrier>0)insert(UsageSignal("boot-barrier:$barrier",barrier,100,order=Int.MAX_VALUE))
                UsageBoundary.cover(s,watermark,now,"gap","boot_changed_unknown_tail")
            }
            val compactedThrough=s.scalar("SELECT compacted_through FROM collector_config")
            // Order numbers are refreshed for every signal in the page, including keys that were
            // already staged.
            page.signals.forEach{s.exec("UPDATE usage_signal SET order_no=? WHERE `key`=? AND order_no<>?",it.order,it.key,it.order)}
            // Fresh signals at or before `compacted_through` are not staged. Each one becomes a
            // late correction unless its key already has an alias.
            fresh.forEach{if(it.at<=compactedThrough){if(s.scalar("SELECT count(*) FROM usage_alias WHERE source_key=?",it.key)==0L)s.insert("pending_correction","key,target,start_ms,end_ms,reason",listOf(it.key,null,it.at,it.at,"late_after_compaction"))}else insert(it)}
            // Marks the page as staged but not aggregated until the checkpoint transaction deletes
            // this row.
            s.insert("collector_coverage","source,start_ms,end_ms,state,reason",listOf("usage-staging",start,page.through,"staged","not_yet_aggregated"))
        }
        rebuild()
        s.transaction{
            if(failBeforeCheckpoint){failBeforeCheckpoint=false;throw IllegalStateException("intentional_usage_rollback")}
            UsageBoundary.cover(s,start,page.through,if(page.signals.isEmpty())"gap" else "observed",if(page.signals.isEmpty())"no_signals_history_unknown" else "platform_history_availability_unverified")
            s.exec("DELETE FROM collector_coverage WHERE source='usage-staging' AND start_ms=? AND end_ms=?",start,page.through)
            // The cursor is cleared once the page reaches the planned end, so the next page plans
            // a new window.
            val reached=page.through>=end
            val next=if(reached)null else page.through.toString()
            // The reconcile token moves only when a reconcile window completes; otherwise the
            // previous token is kept.
            val token=if(mode=="reconcile"&&reached)page.through.toString()else plan.reconcile?.toString()
            s.exec("UPDATE collector_checkpoint SET watermark=max(watermark,?),page=?,token=?,status=?,boot=? WHERE name='usage'",page.through,next,token,if(page.signals.isEmpty())"history_unverified" else "local",port.boot())
        }
        // One completed reconcile window ends the run.
        if(mode=="reconcile"&&page.through>=end)return false
    };return true}
    /**
     * Maps checkpoint columns page, end_ms, token and start_ms to cursor, end, reconcile and
     * floor.
     */
    private data class Plan(val mode:String,val cursor:Long?,val end:Long,val reconcile:Long?,val floor:Long)

    private fun insert(e:UsageSignal)=s.insert("usage_signal","key,at_ms,type,app,instance,source_bytes,order_no",listOf(e.key,e.at,e.type,e.app,e.instance,e.app.toByteArray().size + 96,e.order))

    private data class Config(val device:String,val zone:String,val rule:Int,val rollover:Int)

    fun rebuild() {
        /**
         * Reading one row past the limit lets the check below detect overflow without loading the
         * whole table.
         */
        val rows=s.query("SELECT `key`,at_ms,type,app,instance,order_no FROM usage_signal ORDER BY at_ms,order_no,`key` LIMIT 250001").use{c->buildList{while(c.moveToNext())add(UsageSignal(c.getString(0),c.getLong(1),c.getInt(2),c.getString(3),c.getInt(4),c.getInt(5)))}}
        check(rows.size<=250000)
        val boundary=UsageBoundary.of(s)
        val source=UsageReducer.intervals(rows)
        /**
         * Boundary clipping applies only when a boundary exists; otherwise the raw intervals are
         * used.
         */
        val intervals=boundary?.let{UsageBoundary.clip(source,it.c)}?:source
        boundary?.let{val gap=UsageBoundary.gap(rows,it,s.scalar("SELECT watermark FROM collector_checkpoint WHERE name='usage'"));s.transaction { UsageBoundary.project(s,it,gap) }}
        val config=s.query("SELECT device,zone,rule,rollover FROM collector_config").use{c->check(c.moveToFirst());Config(uuid(c.getBlob(0)),c.getString(1),c.getInt(2),c.getInt(3))}
        val aggregates=if(intervals.isEmpty())emptyList() else UsageAccounting.aggregate(intervals,days(intervals.first().start,intervals.last().end,config),port.excluded())
        // Interval bounds are in milliseconds, aggregate coverage in nanoseconds.
        val expected=intervals.sumOf{Math.multiplyExact(it.end-it.start,1_000_000L)}
        val observed=aggregates.sumOf{it.covered}
        /**
         * With no intervals both sums are 0, so the correction branch below never calls `first()`
         * on an empty list. On a mismatch, nothing is saved.
         */
        if(observed!=expected){
            s.transaction{s.insert("pending_correction","key,target,start_ms,end_ms,reason",listOf("usage-day-coverage",null,intervals.first().start,intervals.last().end,"day_windows_do_not_cover_source"))}
            return
        }
        /**
         * Sessions are saved 32 per transaction.
         */
        UsageReconciliation(data).apply(aggregates,rows).chunked(32).forEach{items->s.transaction{items.forEach{save(it,config)}}}
    }

    private fun save(a:UsageAggregate,config:Config){
        // Resolves each anchor to an already-published session id, removing duplicates.
        val anchors=a.anchors.flatMap{anchor->s.query("SELECT id FROM usage_alias WHERE anchor=?",anchor).use{c->if(c.moveToFirst())listOf(uuid(c.getBlob(0)))else emptyList()}}.distinct()
        // Anchors spanning two or more published sessions are not merged. A correction keyed by a
        // hash of the anchors is recorded instead, with nanosecond bounds converted to
        // milliseconds.
        if(anchors.size>1){
            val marker=sha(a.anchors.joinToString().toByteArray())
            s.insert("pending_correction","key,target,start_ms,end_ms,reason",listOf(marker,uuid(anchors[0]),a.start/1_000_000,a.end/1_000_000,"late_merge_of_published_sessions"));return
        }
        // An aggregate with no apps zeroes and closes its existing session, if one exists, and
        // creates nothing new.
        if(a.apps.isEmpty()){
            anchors.singleOrNull()?.let{
                val body=data.sessionBody(uuid(it)).apply{
                    remove("localVersion");put("activeMs","0");put("remainderNanos",0);put("apps",JSONArray());put("closed",true)
                }
                data.session(uuid(it),body)
            }
            return
        }
        val id=anchors.singleOrNull()?.let(::uuid)?:uuid(UUID.randomUUID().toString())
        val duration=a.apps.values.sum()
        // Summed app time in nanoseconds cannot exceed the aggregate span.
        check(duration<=a.end-a.start)
        val labels=anchors.singleOrNull()?.let{data.sessionLabels(uuid(it))}.orEmpty()
        val apps=JSONArray().apply{
            // Existing labels take precedence over source labels. 1,234,567,890 ns is stored as
            // activeMs "1234" and remainderNanos 567890.
            a.apps.entries.sortedBy{it.key}.forEach{(key,value)->
                put(json("app" to key,"label" to (labels[key]?:PhoneApps.clean(port.label(key))),"activeMs" to(value/1_000_000).toString(),"remainderNanos" to (value%1_000_000).toInt()))
            }
        }
        data.session(id,json(
            "type" to "session","device" to config.device,"platform" to "android","start" to saveAt(a.start),"end" to saveAt(a.end),
            "activeMs" to(duration/1_000_000).toString(),"remainderNanos" to(duration%1_000_000).toInt(),"day" to a.day.day,
            "zone" to a.day.zone,"rule" to a.day.rule,"closed" to a.closed,"state" to "ACTIVE","apps" to apps))
        // Each anchor is aliased to the session id, with a source key made of the text before its
        // last ':'.
        a.anchors.forEach{anchor->s.insert("usage_alias","anchor,id,source_key",listOf(anchor,id,anchor.substringBeforeLast(':')))}
    }

    /**
     * Splits nanoseconds into seconds and remainder: 5,250,000,000 becomes s "5" and n 250000000.
     */
    private fun saveAt(instant:Long)=json("s" to(instant/1_000_000_000).toString(),"n" to (instant%1_000_000_000).toInt())
    private fun days(start:Long,end:Long,c:Config)=SettingsRules(s).days(start,end,c.zone,c.rollover,c.rule)
    /**
     * Returns the number of signals removed, or 0 when pending corrections or unaggregated staging
     * rows exist. `synthetic` skips the cleanup_enabled check.
     */
    fun compact(coverageWatermark:Long,synthetic:Boolean=false):Int=s.transaction{
        if(!synthetic)check(s.scalar("SELECT cleanup_enabled FROM collector_config")==1L)
        if(s.scalar("SELECT count(*) FROM pending_correction")>0||s.scalar("SELECT count(*) FROM collector_coverage WHERE source='usage-staging'")>0)return@transaction 0
        val usage=s.scalar("SELECT watermark FROM collector_checkpoint WHERE name='usage'")
        check(coverageWatermark<=usage)
        // The cutoff is seven days before the coverage watermark, in seconds, to match `end_s`.
        val fullDaysEnd=(coverageWatermark-86_400_000*7)/1000
        // Finds the latest end in milliseconds among closed, current-revision sessions ending
        // before the cutoff. Entity sessions count only if they carry a usage alias.
        val maxPublished=s.scalar(
            "SELECT coalesce(max(end_s*1000+end_n/1000000),0) FROM (" +
                "SELECT x.end_s,x.end_n FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev WHERE x.closed=1 AND x.end_s<? " +
                "UNION ALL SELECT x.end_s,x.end_n FROM session x JOIN entity e ON e.id=x.id AND e.rev=x.rev WHERE x.closed=1 AND x.end_s<? AND EXISTS(SELECT 1 FROM usage_alias a WHERE a.id=x.id)" +
            ")",
            fullDaysEnd,
            fullDaysEnd,
        )
        if(maxPublished<=0L)return@transaction 0
        // No signals are deleted while a current collector session spans that point.
        if(s.scalar("SELECT count(*) FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev WHERE x.start_s*1000<=? AND x.end_s*1000+x.end_n/1000000>?",maxPublished,maxPublished)>0)return@transaction 0
        val removed=s.scalar("SELECT count(*) FROM usage_signal WHERE at_ms<=?",maxPublished).toInt();s.exec("DELETE FROM usage_signal WHERE at_ms<=?",maxPublished)
        // `compacted_through` only moves forward.
        s.exec("UPDATE collector_config SET compacted_through=max(compacted_through,?)",maxPublished);removed
    }
}
