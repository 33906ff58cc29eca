/*
 * Wraps a Room database with the app's write paths. transaction runs a block in a Room
 * transaction, wrapped first by the collection gate (only while CollectionScope.active is true)
 * and then by the write gate. After the block returns, it publishes a new number on changes. exec
 * and insert first tell the write gate which table they target. They then run directly, or through
 * transaction when an autocommit statement would otherwise skip the collection gate. Inserts reuse
 * compiled statements cached by their SQL text.
 */
package app.ralrevel.preview

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

class NativeStore(val room: PreviewDatabase) {
  /**
   * Set only after a transaction call returns, so a block that throws publishes nothing.
   * Successive transactions publish 1, 2, 3 and so on.
   */
  val changes = MutableStateFlow(0L)
  private val changeNumber = AtomicLong()
  val assistantTimings = AssistantClientTimings()
  /**
   * Fetched from the open helper on each access rather than stored.
   */
  val db: SupportSQLiteDatabase get() = room.openHelper.writableDatabase
  @Volatile var writeGate: WriteGate? = null
  @Volatile var collectionGate: CollectionGate? = null
  @Volatile internal var sourceReadProbe: ((String, String, ByteArray, Long) -> Unit)? = null

  // Runs the block inside a Room transaction unless one is already open.
  fun <T> readSnapshot(block: () -> T): T =
    if (db.inTransaction()) block() else room.runInTransaction(Callable { block() })

  /**
   * With no write gate installed, freezing is allowed.
   */
  fun freezeAllowed(): Boolean = writeGate?.freezeAllowed() ?: true

  fun <T> transaction(block: () -> T): T {
    // The collection gate only applies while a collection scope is active.
    val guard = if (CollectionScope.active.get() == true) collectionGate else null
    val gate = writeGate
    val answer = if (guard == null) {
      // gate.write encloses the whole Room transaction, so the gate is entered before the
      // transaction begins and left after it ends.
      if (gate == null) transactionRun(guard, block) else gate.write { transactionRun(guard, block) }
    } else guard.commit {
      if (gate == null) transactionRun(guard, block) else gate.write { transactionRun(guard, block) }
    }
    changes.value = changeNumber.incrementAndGet()
    return answer
  }

  /**
   * check runs inside the open transaction, before block.
   */
  private fun <T> transactionRun(gate: CollectionGate?, block: () -> T): T =
    room.runInTransaction(Callable { gate?.check(); block() })

  // An autocommit statement is gated only when no transaction is open.
  private fun gatedDirect() = CollectionScope.active.get() == true && collectionGate != null && !db.inTransaction()

  fun exec(sql: String, vararg values: Any?) {
    // A lone Array argument is spread into the bind list, so exec(sql, arrayOf(1, 2)) binds the
    // same as exec(sql, 1, 2). A ByteArray is not an Array<*>, so a single blob stays one value.
    val args = values.singleOrNull() as? Array<*> ?: values
    writeGate?.statement(HoldPolicy.target(sql))
    if (gatedDirect()) transaction { db.execSQL(sql, args) } else db.execSQL(sql, args)
  }
  // Callers pass the values one by one or as one array (exec too).
  fun query(sql: String, vararg args: Any?): Cursor = db.query(SimpleSQLiteQuery(sql, args.singleOrNull() as? Array<*> ?: args))
  /**
   * check throws IllegalStateException when the query yields no rows. use closes the cursor either
   * way.
   */
  fun scalar(sql: String, vararg args: Any?): Long = query(sql, *args).use { check(it.moveToFirst()); it.getLong(0) }
  fun insert(table: String, columns: String, values: List<Any?>): Unit = run {
    writeGate?.statement(table.lowercase());
    if (gatedDirect()) transaction { insertNow(table, columns, values) } else insertNow(table, columns, values)
  }

  /**
   * Keyed by the full SQL text; entries stay open until close.
   */
  private val statements = mutableMapOf<String, SupportSQLiteStatement>()
  /**
   * Cached statements are shared, so binding and executing must not interleave across threads.
   */
  @Synchronized
  private fun insertNow(table: String, columns: String, values: List<Any?>) {
    // For example, insert("t", "a,b", listOf(1, null)) builds INSERT OR IGNORE INTO t(a,b)
    // VALUES(?,?).
    val sql = "INSERT OR IGNORE INTO $table($columns) VALUES(${values.joinToString(",") { "?" }})"
    // Clears values left bound by the previous insert on this statement.
    val statement = statements.getOrPut(sql) { db.compileStatement(sql) }; statement.clearBindings()
    // Positions are 1-based. Booleans bind as 1 or 0, any other Number through toLong, and
    // unsupported types throw.
    values.forEachIndexed { index, value -> val position=index+1; when(value){null->statement.bindNull(position);is ByteArray->statement.bindBlob(position,value);is String->statement.bindString(position,value);is Boolean->statement.bindLong(position,if(value) 1 else 0);is Number->statement.bindLong(position,value.toLong());else->error("Unsupported SQLite type")} }
    // OR IGNORE skips a conflicting row without error; the returned row id is not used.
    statement.executeInsert()
  }

  /**
   * Closes the cached statements before closing the database.
   */
  fun close(){statements.values.forEach(SupportSQLiteStatement::close);room.close()}


}
