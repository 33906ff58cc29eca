package app.ralrevel.preview

/** The feedback context, period and start a presentation speaks for;
 *  [start] is the generation key. */
internal data class FreshnessSelection(val ctx: FeedbackContext?, val period: String, val start: String)
