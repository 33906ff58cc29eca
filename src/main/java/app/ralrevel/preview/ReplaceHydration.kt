package app.ralrevel.preview

import java.util.LinkedHashMap

/**
 * Result of hydrating a replace job.
 */
data class ReplaceHydration(
    val state: String,
    val code: String? = null,
    val facts: LinkedHashMap<String, Any?>? = null,
    val shortfall: Long = 0L,
)
