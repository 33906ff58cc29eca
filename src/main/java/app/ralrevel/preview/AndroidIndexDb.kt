/*
 * Implements IndexDb on an Android SQLiteDatabase and turns each result row into an array of Long,
 * Double, ByteArray, String or null according to each column's type. Query parameters are bound
 * through a cursor factory so each value type gets its own binding, while exec hands them straight
 * to execSQL. Transactions run as begin followed by commit or rollback, and instances come only
 * from open.
 */
package app.ralrevel.preview

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import java.io.File

class AndroidIndexDb private constructor(private val db: SQLiteDatabase) : IndexDb {
    override fun exec(sql: String, vararg args: Any?) {
        // PRAGMAs may return a row, so they run as a query.
        if (sql.startsWith("PRAGMA")) { db.rawQuery(sql, null).use { it.moveToFirst() }; return }
        // Without arguments the plain overload runs; otherwise the array is passed to execSQL for
        // binding.
        if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args)
    }

    /**
     * Reads every row and then takes the first cell of the first row, which gives null when there
     * are no rows or that cell is NULL.
     */
    override fun scalar(sql: String, vararg args: Any?): Any? = rows(sql, *args).firstOrNull()?.get(0)

    override fun rows(sql: String, vararg args: Any?): List<Array<Any?>> {
        // The factory binds the arguments at 1-based indexes onto the compiled query before the
        // cursor exists, because rawQuery's own selection arguments accept only strings.
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
            args.forEachIndexed { index, value -> bind(query, index + 1, value) }
            SQLiteCursor(driver, editTable, query)
        }
        return buildList {
            db.rawQueryWithFactory(factory, sql, null, "").use { cursor ->
                while (cursor.moveToNext()) add(Array<Any?>(cursor.columnCount) { index ->
                    when (cursor.getType(index)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                        else -> cursor.getString(index)
                    }
                })
            }
        }
    }

    override fun begin() { db.beginTransaction() }
    /**
     * Marking success before ending commits the work; rollback ends without marking it, so the
     * changes are discarded.
     */
    override fun commit() { db.setTransactionSuccessful(); db.endTransaction() }
    override fun rollback() { db.endTransaction() }
    override fun close() = db.close()

    companion object {
        // 0x10 disables localized collators.
        fun open(file: File): AndroidIndexDb =
            AndroidIndexDb(SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.CREATE_IF_NECESSARY or 0x10))

        // An Int widens to Long, and any unlisted type binds as its toString text, so a Boolean
        // true is stored as "true".
        private fun bind(p: SQLiteProgram, i: Int, a: Any?) = when (a) {
            null -> p.bindNull(i)
            is Long -> p.bindLong(i, a)
            is Int -> p.bindLong(i, a.toLong())
            is String -> p.bindString(i, a)
            is Double -> p.bindDouble(i, a)
            is ByteArray -> p.bindBlob(i, a)
            else -> p.bindString(i, a.toString())
        }
    }
}
