package app.ralrevel.preview

/** Baseline copied from the old singleton `collector_config` row by migration 13→14. */
data class SettingsRuleBaseline(
    val singleton: Int,
    val zone: String,
    val rollover: Int,
    val rule: Int,
)
