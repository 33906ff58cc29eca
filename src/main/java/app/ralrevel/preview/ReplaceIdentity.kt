package app.ralrevel.preview

import java.util.LinkedHashMap

/**
 * The managed account this device links, and its role.
 */
data class ReplaceIdentity(
    val owner: String,
    val installation: String,
    val origin: String,
    val mode: String,
    val writer: String,
    val scope: String,
) {
    /** Builds the base record from this identity and the given head, generation and counts. */
    fun base(
        head: String,
        generation: Long,
        entities: Long,
        byKind: LinkedHashMap<String, Any?>?,
    ): ReplaceBase = ReplaceBase(
        owner,
        installation,
        origin,
        mode,
        head,
        writer,
        generation,
        scope,
        entities,
        byKind,
    )
}
