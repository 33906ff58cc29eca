/*
 * Upgrades the Room database from schema version 2 to 3 by running a fixed list of CREATE
 * statements that add the collector tables and their indexes. The statements list joins the plain
 * tables with the typedTables getter, and migrate executes the combined list one statement at a
 * time, in list order. Each index follows the table it is built on. Foreign keys among the metric,
 * point, session and app-total tables are declared DEFERRABLE INITIALLY DEFERRED, so SQLite checks
 * them at commit rather than per statement when enforcement is on.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room runs this object only when opening a database whose stored version is 2 and whose target is
 * 3, and afterwards compares the schema with its entity definitions, so any change to names,
 * types, nullability or keys here must match those entities exactly.
 */
object CollectorMigration : Migration(2, 3) {
    /**
     * The combined list is built once, when the object is first used, and the typed tables land at
     * its end. Reading typedTables from this initializer works even though it is declared later,
     * because it is a getter with no backing field; a plain initialized property declared below
     * would still be null here.
     */
    val statements: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS collector_item(id BLOB NOT NULL PRIMARY KEY,kind TEXT NOT NULL,generation INTEGER NOT NULL,base_rev INTEGER NOT NULL,deleted INTEGER NOT NULL,status TEXT NOT NULL,await_rev INTEGER,digest TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS collector_ref(seq INTEGER NOT NULL,id BLOB NOT NULL,generation INTEGER NOT NULL,PRIMARY KEY(seq,id))",
        "CREATE INDEX index_collector_ref_id ON collector_ref(id)",
        "CREATE TABLE IF NOT EXISTS collector_checkpoint(name TEXT NOT NULL PRIMARY KEY,mode TEXT NOT NULL,token TEXT,page TEXT,start_ms INTEGER NOT NULL,end_ms INTEGER NOT NULL,watermark INTEGER NOT NULL,status TEXT NOT NULL,boot INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS usage_signal(`key` TEXT NOT NULL PRIMARY KEY,at_ms INTEGER NOT NULL,type INTEGER NOT NULL,app TEXT NOT NULL,instance INTEGER NOT NULL,source_bytes INTEGER NOT NULL,order_no INTEGER NOT NULL)",
        "CREATE INDEX index_usage_signal_at_ms ON usage_signal(at_ms)",
        "CREATE TABLE IF NOT EXISTS collector_coverage(source TEXT NOT NULL,start_ms INTEGER NOT NULL,end_ms INTEGER NOT NULL,state TEXT NOT NULL,reason TEXT NOT NULL,PRIMARY KEY(source,start_ms,end_ms))",
        "CREATE TABLE IF NOT EXISTS pending_correction(`key` TEXT NOT NULL PRIMARY KEY,target BLOB,start_ms INTEGER NOT NULL,end_ms INTEGER NOT NULL,reason TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS usage_alias(anchor TEXT NOT NULL PRIMARY KEY,id BLOB NOT NULL)",
        "CREATE TABLE IF NOT EXISTS collector_config(singleton INTEGER NOT NULL PRIMARY KEY,device BLOB NOT NULL,cleanup_enabled INTEGER NOT NULL,compacted_through INTEGER NOT NULL,rule INTEGER NOT NULL,zone TEXT NOT NULL,rollover INTEGER NOT NULL)",
    ) + typedTables

    /**
     * Execution follows list order, so a statement must come after any table it indexes. The first
     * statement that throws stops the loop, and the exception propagates out of migrate.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        statements.forEach { db.execSQL(it) }
    }

    /**
     * Builds a new list on each access; within this object it is read only by the statements
     * initializer. collector_point and collector_app_total have composite foreign keys on (id,
     * rev), which match the composite primary keys of collector_metric and collector_session.
     */
    private val typedTables: List<String>
        get() = listOf(
            "CREATE TABLE IF NOT EXISTS collector_metric(id BLOB NOT NULL,rev INTEGER NOT NULL,source INTEGER NOT NULL,code INTEGER NOT NULL,raw_key BLOB NOT NULL,context INTEGER NOT NULL,source_version INTEGER NOT NULL,source_order INTEGER,modified_s INTEGER,modified_n INTEGER,start_s INTEGER NOT NULL,start_n INTEGER NOT NULL,end_s INTEGER,end_n INTEGER,point_count INTEGER NOT NULL,single_s INTEGER,single_n INTEGER,component INTEGER,bpm INTEGER,i64 INTEGER,f64_bits INTEGER,decimal_value TEXT,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES collector_item(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(source) REFERENCES source(sid) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(context) REFERENCES context(cid) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
            "CREATE INDEX index_collector_metric_code_start_s_start_n ON collector_metric(code,start_s,start_n)",
            "CREATE INDEX index_collector_metric_code_point_count_single_s ON collector_metric(code,point_count,single_s)",
            "CREATE INDEX index_collector_metric_code_point_count_start_s ON collector_metric(code,point_count,start_s)",
            "CREATE INDEX index_collector_metric_source ON collector_metric(source)",
            "CREATE INDEX index_collector_metric_context ON collector_metric(context)",
            "CREATE TABLE IF NOT EXISTS collector_point(id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,component INTEGER NOT NULL,at_s INTEGER NOT NULL,at_n INTEGER NOT NULL,bpm INTEGER,i64 INTEGER,f64_bits INTEGER,decimal_value TEXT,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id,rev) REFERENCES collector_metric(id,rev) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
            "CREATE TABLE IF NOT EXISTS collector_session(id BLOB NOT NULL,rev INTEGER NOT NULL,device BLOB NOT NULL,platform TEXT NOT NULL,local_version INTEGER NOT NULL,start_s INTEGER NOT NULL,start_n INTEGER NOT NULL,end_s INTEGER NOT NULL,end_n INTEGER NOT NULL,active_ms INTEGER NOT NULL,remainder_nanos INTEGER NOT NULL,day TEXT NOT NULL,zone TEXT NOT NULL,rule INTEGER NOT NULL,closed INTEGER NOT NULL,state TEXT NOT NULL,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES collector_item(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
            "CREATE INDEX index_collector_session_day ON collector_session(day)",
            "CREATE TABLE IF NOT EXISTS collector_app_total(id BLOB NOT NULL,rev INTEGER NOT NULL,app TEXT NOT NULL,label BLOB,active_ms INTEGER NOT NULL,remainder_nanos INTEGER NOT NULL,PRIMARY KEY(id,rev,app),FOREIGN KEY(id,rev) REFERENCES collector_session(id,rev) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)",
        )
}
