package app.ralrevel.preview

/**
 * Identity of the report under check: the preview's [FeedbackContext]
 * ([ctx]), the report id the check is asked about ([report]) and the
 * revision stamp ([rev]).
 */
data class FreshnessKey(val ctx: FeedbackContext, val report: String, val rev: Long)
