/*
 * Robolectric tests of the app graph without UI. One test saves a note and reads it back by its
 * day. The other builds a version-1 database from a SQL resource, then checks that the first save
 * upgrades it to version 34 with views and keeps the note readable.
 */
package app.ralrevel.preview

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.keystore.AndroidKeyStoreProvider
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class GraphTest {
    /**
     * hostStart runs at construction and again before each test, ahead of fetching the
     * application.
     */
    init { hostStart() }

    private lateinit var app: PreviewApplication

    @Before
    fun setUp() {
        hostStart()
        app = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun aSavedNoteIsReadBackInItsDay() = runBlocking {
        val graph = app.graph
        // A fixed date keeps the lookup independent of today.
        val day = LocalDate.of(2026, 3, 14)
        graph.save(null, day, "Walk", "Along the river")
        val note = graph.day(day).entries.single { it.kind == "note" }
        assertEquals("Walk", note.title)
        assertEquals("Along the river", note.text)
    }

    @Test
    fun aVersion1DatabaseMigratesTo34() = runBlocking {
        val file = app.getDatabasePath(ReplicaPointers.DEFAULT_DB).also { it.parentFile!!.mkdirs() }
        // Splitting on ";\n" expects each statement to end a line; the blank chunks this leaves
        // are dropped.
        val v1 = javaClass.getResource("/v1.sql")!!.readText().split(";\n").filter { it.isNotBlank() }
        // Setting version to 1 records the file as schema 1, so the store opens it as old.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db -> v1.forEach(db::execSQL); db.version = 1 }
        val store = app.graph.store
        val day = LocalDate.of(2026, 3, 15)
        app.graph.save(null, day, "Kept", "From before")
        withContext(Dispatchers.IO) {
            assertEquals(34, store.db.version)
            // At least one view must exist after the migration.
            store.db.query("SELECT count(*) FROM sqlite_master WHERE type='view'").use { it.moveToFirst(); assertTrue(it.getInt(0) > 0) }
        }
        // The note saved after the upgrade reads back as the single note of its day.
        assertEquals("Kept", app.graph.day(day).entries.single { it.kind == "note" }.title)
    }
}
