package app.ralrevel.preview

// Entry points for scheduling the app's background work.
interface BackgroundScheduling {
    /**
     * Both calls return Unit, so callers get no scheduling outcome.
     */
    fun collectors()
    fun sync()
}
