/*
 * Moves the schema from 11 to 12 by creating personal_profile_patch and filling one mask row per
 * profile or manual_WEIGHT intent. Each mask compares the desired profile at the intent's
 * generation with the stored profile at its base revision.
 */
package app.ralrevel.preview

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Creates personal_profile_patch and fills in, per profile intent, the mask of
 * changed fields (1 sex, 2 birth date, 4 height, 8 weight, 16 onboarding).
 */
internal object ProfilePatchMigration : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS personal_profile_patch (" +
                "generation INTEGER NOT NULL," +
                "mask INTEGER NOT NULL," +
                "PRIMARY KEY(generation))",
        )
        // IS NOT treats nulls as comparable values, so with no base row every non-null desired
        // field counts as changed, while onboarding treats a missing base as 0. Example: a profile
        // intent changing sex and weight gets 1+8=9, and a manual_WEIGHT intent only ever gets 8
        // or 0.
        db.execSQL(
            "INSERT INTO personal_profile_patch " +
                "SELECT i.generation," +
                "CASE WHEN i.kind='manual_WEIGHT' " +
                "THEN CASE WHEN d.weight_bits IS NOT b.weight_bits THEN 8 ELSE 0 END " +
                "ELSE (CASE WHEN d.sex IS NOT b.sex THEN 1 ELSE 0 END)+" +
                "(CASE WHEN d.birth_date IS NOT b.birth_date THEN 2 ELSE 0 END)+" +
                "(CASE WHEN d.height_bits IS NOT b.height_bits THEN 4 ELSE 0 END)+" +
                "(CASE WHEN d.weight_bits IS NOT b.weight_bits THEN 8 ELSE 0 END)+" +
                "(CASE WHEN d.onboarding IS NOT coalesce(b.onboarding,0) THEN 16 ELSE 0 END) END " +
                "FROM personal_intent i JOIN desired_profile d ON d.rev=i.generation " +
                "LEFT JOIN personal_profile b ON b.id=d.id AND b.rev=i.base_rev " +
                "WHERE i.kind IN ('profile','manual_WEIGHT')",
        )
    }
}
