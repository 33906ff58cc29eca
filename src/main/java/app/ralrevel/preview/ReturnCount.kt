package app.ralrevel.preview

/** Progress count; `of` accepts only 0 <= done <= total with total > 0. */
data class ReturnCount(val done: Long, val total: Long) {
    /**
     * Null inputs, a non-positive total, or done outside 0..total give null; for example, 3 of 2
     * is rejected.
     */
    companion object {
        fun of(done: Long?, total: Long?): ReturnCount? {
            if (done == null || total == null || total <= 0L) return null
            if (done !in 0L..total) return null
            return ReturnCount(done, total)
        }
    }
}
