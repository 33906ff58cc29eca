package app.ralrevel.preview

/** Verdict for a verified or activating record; `null` for any other phase. */
object ReturnActivationView {
    data class State(val kind: String, val problem: String?, val recheck: Boolean)

    fun of(
        b: ReturnBarrier,
        database: String,
        files: String,
        problem: String?,
        busy: Boolean
    ): State? {
        if (b.phase !in setOf("verified", "activating")) return null
        /**
         * Unless newDb and newFiles both match the current ones, the record needs a restart or
         * preparing; recheck is offered only when not busy.
         */
        val same = b.newDb == database && b.newFiles == files
        return when {
            !same && b.phase == "activating" -> State("restart", null, false)
            !same -> State("prepare", null, false)
            problem != null -> State("failed", problem, !busy)
            else -> State("checking", null, !busy)
        }
    }
}
