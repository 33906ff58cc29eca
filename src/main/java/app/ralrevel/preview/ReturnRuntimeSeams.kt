package app.ralrevel.preview

/**
 * Replaceable runtime boundaries (server base, storage space, scheduling),
 * defaulting to the real implementations.
 */
class ReturnRuntimeSeams(
    val stagingBase: String = "https://api.backend.example/",
    val space: SpacePort = AndroidSpace,
    val scheduling: BackgroundScheduling? = null,
)
