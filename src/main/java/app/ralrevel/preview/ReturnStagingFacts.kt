package app.ralrevel.preview

/** Progress facts read from the pending replacement replica. */
class ReturnStagingFacts(val generation: Int?, val snapshot: String?, val state: String, val pages: ReturnCount?, val files: ReturnCount?) {
    /**
     * The generation, the snapshot hex and the counts never appear in this string.
     */
    override fun toString(): String = "ReturnStagingFacts(state=$state)" // only the state is printed
}
