package app.ralrevel.preview

/** The progress of one replica stage, as reported to this device. */
data class ReturnProgress(
    val op: String,
    val db: String,
    val generation: Int?,
    val snapshot: String?,
    val stage: ReturnStage,
    val pages: ReturnCount?,
    val files: ReturnCount?,
    val restarted: Boolean,
) {
    /** Only the stage is printed; the figures stay out of the text form. */
    override fun toString(): String = "ReturnProgress(stage=$stage)"

    /**
     * unknown() leaves generation, snapshot and counts null rather than zero, so "not reported"
     * stays distinct from "nothing done". stageOf() sends any unlisted state to UNKNOWN instead of
     * guessing a stage.
     */
    companion object {
        /** Progress with only the op and the new database known from the barrier. */
        fun unknown(b: ReturnBarrier): ReturnProgress = ReturnProgress(
            op = b.op,
            db = b.newDb,
            generation = null,
            snapshot = null,
            stage = ReturnStage.UNKNOWN,
            pages = null,
            files = null,
            restarted = false,
        )

        /** The closed phase vocabulary, mapped explicitly. Any other name
         * shows as [ReturnStage.UNKNOWN]. */
        fun stageOf(state: String): ReturnStage = when (state) {
            "none", "minted" -> ReturnStage.PREPARING
            "loading" -> ReturnStage.PAGES
            "catchup", "ready", "releasing" -> ReturnStage.FINISHING
            else -> ReturnStage.UNKNOWN
        }
    }
}
