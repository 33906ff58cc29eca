/*
 * Builds the version 16 memory schema as a fixed sequence of SQL statements that Room runs when
 * upgrading a version 15 database. Live, revision, desired and draft copies of notes, link sets,
 * tags and links share the same column layouts. Only the live and revision tables get foreign keys
 * to entity and indexes. Apart from the search table, no CREATE uses IF NOT EXISTS, so it throws
 * if these tables already exist.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Schema 15 -> 16: adds the memory note, revision, link, tag and search tables.
object MemoryMigration : Migration(15, 16) {
    /**
     * Each index is created after its table because CREATE INDEX needs the table to exist.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        // One column list feeds the live, revision, desired and draft note tables, so a change
        // here alters all four at once.
        val memoryColumns = "id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB,title BLOB,text BLOB,evidence BLOB,day TEXT NOT NULL,updated_ms INTEGER NOT NULL,original_deleted INTEGER NOT NULL,category TEXT,scope TEXT,validity TEXT,source_id BLOB,source_target BLOB,source_status TEXT NOT NULL,source_revision INTEGER,text_key BLOB,raw_tags_json BLOB"
        // The (id, rev) key lets several revisions of one id sit side by side. DEFERRABLE
        // INITIALLY DEFERRED postpones the entity checks to commit when foreign keys are enforced,
        // so a note may be written before its entity row in the same transaction.
        db.execSQL("CREATE TABLE memory_note ($memoryColumns,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(source_target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        // SQLite does not index foreign key child columns by itself, so lookups by source_target
        // would otherwise scan the table.
        db.execSQL("CREATE INDEX index_memory_note_source_target ON memory_note(source_target)")
        db.execSQL("CREATE INDEX index_memory_note_category ON memory_note(category)")
        // Extends the note columns with a required note reference, an optional raw snapshot and a
        // change time, and checks note against entity as well.
        db.execSQL("CREATE TABLE memory_revision ($memoryColumns,note BLOB NOT NULL,raw_snapshot BLOB,changed_ms INTEGER NOT NULL,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(source_target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(note) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE INDEX index_memory_revision_source_target ON memory_revision(source_target)")
        db.execSQL("CREATE INDEX index_memory_revision_note ON memory_revision(note)")
        // Each (id, rev) maps to exactly one note, which must be present since the column is NOT
        // NULL.
        db.execSQL(
            "CREATE TABLE memory_link_set (" +
                "id BLOB NOT NULL,rev INTEGER NOT NULL,note BLOB NOT NULL,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(note) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED" +
                ")",
        )
        db.execSQL("CREATE INDEX index_memory_link_set_note ON memory_link_set(note)")
        // Ordinal joins the key, so tags keep their order and the same value may repeat at
        // different positions.
        db.execSQL("CREATE TABLE memory_tag (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE TABLE memory_revision_tag (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        // Both target_key and target are nullable; SQLite skips the foreign key check when target
        // is null, so unresolved links can be stored.
        db.execSQL(
            "CREATE TABLE memory_link (" +
                "id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,target_key BLOB,target BLOB,relation TEXT NOT NULL,evidence BLOB,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED" +
                ")",
        )
        db.execSQL("CREATE INDEX index_memory_link_target ON memory_link(target)")
        db.execSQL(
            "CREATE TABLE memory_revision_link (" +
                "id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,target_key BLOB,target BLOB,relation TEXT NOT NULL,evidence BLOB,PRIMARY KEY(id,rev,ordinal),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(target) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED" +
                ")",
        )
        db.execSQL("CREATE INDEX index_memory_revision_link_target ON memory_revision_link(target)")
        // The desired and draft copies have no foreign keys or indexes, so their rows are never
        // checked against entity.
        db.execSQL("CREATE TABLE desired_memory_note ($memoryColumns,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE desired_memory_link_set (id BLOB NOT NULL,rev INTEGER NOT NULL,note BLOB NOT NULL,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE desired_memory_tag (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE desired_memory_link (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,target_key BLOB,target BLOB,relation TEXT NOT NULL,evidence BLOB,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE draft_memory_note ($memoryColumns,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE draft_memory_link_set (id BLOB NOT NULL,rev INTEGER NOT NULL,note BLOB NOT NULL,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE draft_memory_tag (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(id,rev,ordinal))")
        db.execSQL("CREATE TABLE draft_memory_link (id BLOB NOT NULL,rev INTEGER NOT NULL,ordinal INTEGER NOT NULL,target_key BLOB,target BLOB,relation TEXT NOT NULL,evidence BLOB,PRIMARY KEY(id,rev,ordinal))")
        // Unlike in the note tables, source_key is required here.
        db.execSQL("CREATE TABLE memory_receipt_archive (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB NOT NULL,output BLOB,created_ms INTEGER NOT NULL,PRIMARY KEY(id,rev))")
        // Keyed by id alone, so this table holds one row per id, whatever its revisions.
        db.execSQL("CREATE TABLE memory_visit (id BLOB NOT NULL,base_rev INTEGER NOT NULL,base_generation INTEGER NOT NULL,links_rev INTEGER NOT NULL,deleted INTEGER NOT NULL,PRIMARY KEY(id))")
        // One row per generation, each naming a link-set id and its base revision.
        db.execSQL("CREATE TABLE memory_intent (generation INTEGER NOT NULL,links_id BLOB NOT NULL,links_base INTEGER NOT NULL,PRIMARY KEY(generation))")
        // FTS4 with unicode61 folds case for matching; note_id is stored for joining back to notes
        // but kept out of the full-text index, so MATCH never hits on ids.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS memory_search USING FTS4(note_id TEXT NOT NULL,title TEXT,text TEXT,tags TEXT,evidence TEXT,tokenize=unicode61,notindexed=`note_id`)")
    }
}
