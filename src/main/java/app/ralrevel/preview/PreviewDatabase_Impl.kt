/*
 * Implements the Room database for PreviewDatabase. Its open delegate builds the schema from the
 * statements in PreviewDatabaseSchema.CREATE, records the identity hash, and enables foreign keys
 * on each open. It can also drop every view and table, and it checks after a migration that each
 * table has exactly the expected columns. The private tables() helper derives table names and
 * column sets from that same statement list, so dropping and validation follow the schema
 * automatically. The invalidation tracker and clearAllTables instead take literal name lists, so a
 * table added to the schema must be added to both lists by hand to be tracked and cleared.
 */
package app.ralrevel.preview

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PreviewDatabase_Impl() : PreviewDatabase() {

  /**
   * Room asks for this delegate when it opens the database and uses it to create, drop, migrate
   * and validate the schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The same identity hash is given as both the current and the legacy hash, so a stored hash
    // must equal this single value.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(34,
        PreviewDatabaseSchema.IDENTITY_HASH, PreviewDatabaseSchema.IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Statements run one by one in list order, each on the same connection.
        PreviewDatabaseSchema.CREATE.forEach { connection.execSQL(it) }
        // room_master_table is not in CREATE, so tables() never drops it; IF NOT EXISTS lets this
        // line run again after a drop without failing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps one row, so recreating the tables overwrites the
        // stored hash rather than adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '${PreviewDatabaseSchema.IDENTITY_HASH}')")
      }

      // Views are listed and dropped before any table, and the list is read from sqlite_master, so
      // views not named in CREATE are dropped too.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // The live_* views come from the creation callback, which makes them again after
        // createAllTables, so they are dropped with the tables.
        val views = connection.prepare("SELECT name FROM sqlite_master WHERE type='view'").use {
          // step() returns true while rows remain; column 0 is the view name, and use closes the
          // statement even if reading throws.
          buildList { while (it.step()) add(it.getText(0)) }
        }
        // Backticks quote the name, so names that need quoting still drop; IF EXISTS makes a
        // repeated drop harmless.
        views.forEach { connection.execSQL("DROP VIEW IF EXISTS `$it`") }
        // Only statements containing " TABLE " count, and the name is the text inside the first
        // pair of backticks, so each table's name must be its first backticked token.
        tables().forEach { connection.execSQL("DROP TABLE IF EXISTS `${it.first}`") }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps this setting per connection, so it is set on every open rather than once at
        // creation.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // FTS sync triggers are removed before migration statements run, so migrations that alter
        // the FTS table or its content table do not fire them.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * After migrating, every table must hold exactly the columns its CREATE statement gives it,
       * so a migration that misses a table or a column fails here rather than in a later query.
       */
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Sets are compared, so column order is ignored but any missing or extra column fails.
        // tables() keeps only columns written as `name` INTEGER, TEXT or BLOB. For example,
        // "CREATE TABLE IF NOT EXISTS `note` (`id` INTEGER NOT NULL, `body` TEXT)" expects {id,
        // body}, and a note table with a third column fails.
        for ((table, columns) in tables()) {
          // TableInfo.read reads the live table, so the found set reflects what the migration
          // actually produced.
          val found = TableInfo.read(connection, table).columns.keys
          if (found != columns) {
            // The first mismatching table ends the check; tables after it are not examined, and
            // the message names only that table.
            return RoomOpenDelegate.ValidationResult(false, """$table.
                | Expected: $columns
                | Found: $found""".trimMargin())
          }
        }
        // Reached only when every table from tables() matched; views are not checked.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Each table of the schema with its column names, read off its CREATE statement.
      private fun tables(): List<Pair<String, Set<String>>> =
          PreviewDatabaseSchema.CREATE.filter { " TABLE " in it }.map { statement ->
            statement.substringAfter('`').substringBefore('`') to
                Regex("`(\\w+)` (?:INTEGER|TEXT|BLOB)").findAll(statement).map { it.groupValues[1] }.toSet()
          }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that tells observers which tables a write has changed.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    // The FTS table memory_search keeps its rows in the memory_search_content shadow table
    val shadowTablesMap = mutableMapOf<String, String>()
    shadowTablesMap.put("memory_search", "memory_search_content")
    // No view is mapped to its base tables here.
    val _viewTables = mutableMapOf<String, Set<String>>()
    // Only tables named in this list can be observed; names absent from it are not tracked.
    return InvalidationTracker(this, shadowTablesMap, _viewTables, "local_note_anchor",
        "desired_conversation_message", "assistant_request", "boundary_policy", "desired_boundary",
        "boundary_draft", "medical_document", "saved_report", "saved_report_target", "memory_note",
        "memory_revision", "memory_link_set", "memory_tag", "memory_revision_tag", "memory_link",
        "memory_revision_link", "desired_memory_note", "desired_memory_link_set",
        "desired_memory_tag", "desired_memory_link", "draft_memory_note", "draft_memory_link_set",
        "draft_memory_tag", "draft_memory_link", "memory_receipt_archive", "memory_visit",
        "memory_intent", "memory_search", "day_review", "desired_day_review", "conversation_message",
        "review_patch", "review_visit", "settings_rule_baseline", "journal_settings",
        "desired_journal_settings", "settings_source", "desired_settings_source",
        "settings_calendar", "desired_settings_calendar", "settings_name", "desired_settings_name",
        "settings_patch", "personal_profile_patch", "personal_metric_ref", "personal_profile",
        "desired_profile", "personal_goal", "desired_goal", "manual_measurement",
        "desired_measurement", "personal_intent", "entity", "history", "source", "context", "metric",
        "point", "session", "app_total", "note", "attachment", "comment", "entry_override",
        "boundary", "file_object", "file_progress", "sync", "writer", "overlay", "outbox",
        "collector_item", "collector_ref", "collector_checkpoint", "usage_signal",
        "collector_coverage", "pending_correction", "usage_alias", "collector_config",
        "collector_metric", "collector_point", "collector_session", "collector_app_total",
        "core_event", "sleep_event", "sleep_stage", "exercise_event", "exercise_lap",
        "exercise_manual", "meal_event", "meal_nutrition", "meal_photo", "meal_food",
        "meal_analysis", "meal_additional", "meal_analysis_food", "meal_additional_food",
        "calendar_event", "calendar_detail", "core_author", "core_author_food", "core_author_photo",
        "desired_author", "desired_author_food", "desired_author_photo", "author_pending",
        "author_comment", "author_file", "author_ref", "desired_core_event",
        "desired_sleep_event", "desired_sleep_stage", "desired_exercise_event",
        "desired_exercise_lap", "desired_exercise_manual", "desired_calendar_event",
        "desired_calendar_detail", "source_pending", "source_ref", "calendar_selection",
        "source_issue", "health_metadata", "desired_health_metadata", "exercise_extra",
        "desired_exercise_extra", "exercise_segment", "desired_exercise_segment", "exercise_route",
        "desired_exercise_route", "replica_lifecycle", "meal_source", "desired_meal_source",
        "desired_meal_event", "desired_meal_nutrition", "mindfulness_event",
        "desired_mindfulness_event", "planned_exercise", "desired_planned_exercise",
        "planned_block", "desired_planned_block", "planned_step", "desired_planned_step",
        "planned_target", "desired_planned_target", "core_author_estimate",
        "core_author_estimate_food", "desired_author_estimate", "desired_author_estimate_food",
        "meal_estimate", "meal_portion", "ai_feedback", "story_job", "report_clarification",
        "desired_report_clarification")
  }

  public override fun clearAllTables() {
    super.performClear(true, "local_note_anchor", "desired_conversation_message", "assistant_request",
        "boundary_policy", "desired_boundary", "boundary_draft", "medical_document", "saved_report",
        "saved_report_target", "memory_note", "memory_revision", "memory_link_set", "memory_tag",
        "memory_revision_tag", "memory_link", "memory_revision_link", "desired_memory_note",
        "desired_memory_link_set", "desired_memory_tag", "desired_memory_link",
        "draft_memory_note", "draft_memory_link_set", "draft_memory_tag", "draft_memory_link",
        "memory_receipt_archive", "memory_visit", "memory_intent", "memory_search", "day_review",
        "desired_day_review", "conversation_message", "review_patch", "review_visit",
        "settings_rule_baseline", "journal_settings", "desired_journal_settings", "settings_source",
        "desired_settings_source", "settings_calendar", "desired_settings_calendar", "settings_name",
        "desired_settings_name", "settings_patch", "personal_profile_patch", "personal_metric_ref",
        "personal_profile", "desired_profile", "personal_goal", "desired_goal", "manual_measurement",
        "desired_measurement", "personal_intent", "entity", "history", "source", "context", "metric",
        "point", "session", "app_total", "note", "attachment", "comment", "entry_override",
        "boundary", "file_object", "file_progress", "sync", "writer", "overlay", "outbox",
        "collector_item", "collector_ref", "collector_checkpoint", "usage_signal",
        "collector_coverage", "pending_correction", "usage_alias", "collector_config",
        "collector_metric", "collector_point", "collector_session", "collector_app_total",
        "core_event", "sleep_event", "sleep_stage", "exercise_event", "exercise_lap",
        "exercise_manual", "meal_event", "meal_nutrition", "meal_photo", "meal_food",
        "meal_analysis", "meal_additional", "meal_analysis_food", "meal_additional_food",
        "calendar_event", "calendar_detail", "core_author", "core_author_food", "core_author_photo",
        "desired_author", "desired_author_food", "desired_author_photo", "author_pending",
        "author_comment", "author_file", "author_ref", "desired_core_event",
        "desired_sleep_event", "desired_sleep_stage", "desired_exercise_event",
        "desired_exercise_lap", "desired_exercise_manual", "desired_calendar_event",
        "desired_calendar_detail", "source_pending", "source_ref", "calendar_selection",
        "source_issue", "health_metadata", "desired_health_metadata", "exercise_extra",
        "desired_exercise_extra", "exercise_segment", "desired_exercise_segment", "exercise_route",
        "desired_exercise_route", "replica_lifecycle", "meal_source", "desired_meal_source",
        "desired_meal_event", "desired_meal_nutrition", "mindfulness_event",
        "desired_mindfulness_event", "planned_exercise", "desired_planned_exercise",
        "planned_block", "desired_planned_block", "planned_step", "desired_planned_step",
        "planned_target", "desired_planned_target", "core_author_estimate",
        "core_author_estimate_food", "desired_author_estimate", "desired_author_estimate_food",
        "meal_estimate", "meal_portion", "ai_feedback", "story_job", "report_clarification",
        "desired_report_clarification")
  }

  /**
   * Returns a fresh, empty map, so no type converter classes are required.
   */
  protected override fun getRequiredTypeConverterClasses(): MutableMap<KClass<*>,
      MutableList<KClass<*>>> {
    val _typeConvertersMap = mutableMapOf<KClass<*>, MutableList<KClass<*>>>()
    return _typeConvertersMap
  }

  /**
   * Returns a fresh, empty set, so Room is given no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): MutableSet<KClass<out
      AutoMigrationSpec>> {
    val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a fresh, empty list; the specs argument is not read, and any schema changes rely on
   * migrations supplied elsewhere.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      MutableList<Migration> {
    val _autoMigrations = mutableListOf<Migration>()
    return _autoMigrations
  }
}
