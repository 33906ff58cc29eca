package app.ralrevel.preview

/**
 * An anchor paired with its id bytes and source key.
 */
data class UsageAlias(val anchor: String, val id: ByteArray, val source_key: String)
