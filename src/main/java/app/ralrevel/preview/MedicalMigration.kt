/*
 * Migrates the Room schema from version 17 to 18 by creating medical_document, keyed by id and
 * revision with a deferred foreign key from id to entity, plus an index on received_at then id;
 * existing tables are left as they are.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object MedicalMigration:Migration(17,18){
    override fun migrate(db:SupportSQLiteDatabase){db.execSQL("CREATE TABLE medical_document(id BLOB NOT NULL,rev INTEGER NOT NULL,source_key BLOB NOT NULL,category BLOB NOT NULL,category_label BLOB NOT NULL,title BLOB NOT NULL,source_id BLOB NOT NULL,source_name BLOB NOT NULL,source_package BLOB NOT NULL,source_date BLOB,fhir_type BLOB NOT NULL,json BLOB NOT NULL,received_at INTEGER NOT NULL,source_deleted INTEGER NOT NULL,PRIMARY KEY(id,rev),FOREIGN KEY(id) REFERENCES entity(id) ON UPDATE NO ACTION ON DELETE NO ACTION DEFERRABLE INITIALLY DEFERRED)");db.execSQL("CREATE INDEX index_medical_document_received_at_id ON medical_document(received_at,id)")}}
