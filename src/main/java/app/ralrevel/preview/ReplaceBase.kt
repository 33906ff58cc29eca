/*
 * Carries a replacement base and round-trips it through a JSON object map: obj() stores generation
 * and entities as decimal strings, and of() parses them back with toLong.
 */
package app.ralrevel.preview

data class ReplaceBase(
    val owner: String, val installation: String, val origin: String, val mode: String,
    val head: String, val writer: String, val generation: Long, val scope: String,
    val entities: Long, val byKind: JObj?,
) {
    fun obj(): JObj = linkedMapOf("owner" to owner, "installation" to installation,
        "origin" to origin, "mode" to mode, "head" to head, "writer" to writer,
        "generation" to generation.toString(), "scope" to scope,
        "entities" to entities.toString(), "byKind" to byKind)

    companion object {
        fun of(v: Any?): ReplaceBase? {
            val o = v as? Map<*, *> ?: return null
            // A missing or non-string key fails this cast and throws instead of returning null;
            // only a non-map input makes of() return null.
            fun s(k: String) = o[k] as String
            return ReplaceBase(s("owner"), s("installation"), savedApiOrigin(s("origin")),
                s("mode"), s("head"), s("writer"), s("generation").toLong(), s("scope"),
                s("entities").toLong(), jObj(o["byKind"]))
        }
    }
}
