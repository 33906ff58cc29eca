package app.ralrevel.preview

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Committed stable snapshots are atomic; an interruption before COMMIT has either produced the complete diary or rolled back. */
@Database(
    entities = [Point::class, CollectorConfig::class, SavedReport::class, DesiredProfile::class, PersonalProfile::class, PersonalProfilePatch::class, FoodType::class, Metric::class, MealEstimateRow::class],
    version = 34, exportSchema = false,
)
abstract class PreviewDatabase : RoomDatabase() {
    companion object {
        /**
         * Only version 1 databases pass through this step; it adds composite indexes so queries
         * filtering on code and point_count can also range or sort on single_s or start_s from the
         * index.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX index_metric_code_point_count_single_s ON metric(code,point_count,single_s)")
                db.execSQL("CREATE INDEX index_metric_code_point_count_start_s ON metric(code,point_count,start_s)")
            }
        }

        /**
         * Room needs an unbroken chain of migrations from the version on disk up to 34; with no
         * fallback configured, a gap makes opening throw instead of discarding data.
         */
        fun open(
            context: Context,
            name: String = "diary-preview-v1.db",
        ): PreviewDatabase =
            Room.databaseBuilder(context, PreviewDatabase::class.java, name)
                // WAL lets readers see the last committed snapshot; onOpen sets
                // synchronous=FULL so each commit is durable.
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(
                    MIGRATION_1_2,
                    CollectorMigration,
                    CollectorReviewMigration,
                    CoreEventMigration,
                    CoreEventIndexMigration,
                    AuthorMigration,
                    AuthorNutritionMigration,
                    SourceMigration,
                    PersonalMigration,
                    PersonalMetricMigration,
                    ProfilePatchMigration,
                    SettingsMigration,
                    SettingsRuleMigration,
                    ReviewMigration,
                    MemoryMigration,
                    SavedReportMigration,
                    MedicalMigration,
                    DayWindowMigration,
                    ReplicaLifecycleMigration,
                    HealthRemainingMigration,
                    AssistantMigration,
                    MemorySourceContextMigration,
                    MealEstimateMigration,
                    AiFeedbackMigration,
                    StoryJobMigration,
                    ClarificationMigration,
                    LocalNoteAnchorMigration,
                    NoteEndMigration,
                    ReviewProgressMigration,
                    FoodTypeMigration,
                    EntryOverrideTargetMigration,
                )
                .addCallback(object : Callback() {
                    // Room calls this only when the file is first created at the latest schema,
                    // when no migration runs, so the views helpers of SourceMigration and
                    // HealthRemainingMigration are invoked here for fresh installs.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        SourceMigration.views(db)
                        HealthRemainingMigration.views(db)
                    }

                    // SQLite does not store the synchronous setting in the file, so it has to be
                    // set again on every open.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        db.execSQL("PRAGMA synchronous=FULL")
                    }
                })
                .build()
    }
}
