/*
 * Upgrades the Room database from schema 14 to 15 by creating the review and conversation tables
 * and their indexes in one migrate call. day_review and conversation_message key rows by id plus
 * rev and tie id to entity(id). desired_day_review has the same columns as day_review but no
 * foreign key. review_patch holds one row per generation, and review_visit holds one row per day.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ReviewMigration : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // DEFERRABLE INITIALLY DEFERRED makes SQLite check the entity reference at commit, so a
        // review row can be inserted before its entity row within the same transaction.
        db.execSQL("CREATE TABLE day_review (id BLOB NOT NULL,rev INTEGER NOT NULL,day TEXT NOT NULL,mood TEXT,draft BLOB,source_revision INTEGER,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        db.execSQL("CREATE INDEX index_day_review_day ON day_review(day)")
        db.execSQL("CREATE TABLE desired_day_review (id BLOB NOT NULL,rev INTEGER NOT NULL,day TEXT NOT NULL,mood TEXT,draft BLOB,source_revision INTEGER,PRIMARY KEY(id,rev))")
        db.execSQL("CREATE TABLE conversation_message (id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB NOT NULL,day TEXT NOT NULL,text BLOB,created_ms INTEGER NOT NULL,source_order INTEGER NOT NULL,author TEXT NOT NULL,purpose TEXT NOT NULL,reply_key BLOB,reply_to BLOB,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED,FOREIGN KEY(reply_to) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)")
        // Column order lets lookups that filter by day and sort by created_ms, source_order and id
        // use this index.
        db.execSQL("CREATE INDEX index_conversation_message_day_created_ms_source_order_id ON conversation_message(day,created_ms,source_order,id)")
        db.execSQL("CREATE INDEX index_conversation_message_created_ms_source_order_id ON conversation_message(created_ms,source_order,id)")
        db.execSQL("CREATE INDEX index_conversation_message_reply_to ON conversation_message(reply_to)")
        db.execSQL("CREATE TABLE review_patch (generation INTEGER NOT NULL,mask INTEGER NOT NULL,PRIMARY KEY(generation))")
        db.execSQL("CREATE TABLE review_visit (day TEXT NOT NULL,base_rev INTEGER NOT NULL,base_generation INTEGER NOT NULL,base_mood TEXT,base_draft BLOB,mood TEXT,draft BLOB,PRIMARY KEY(day))")
    }
}
