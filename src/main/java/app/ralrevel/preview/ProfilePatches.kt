package app.ralrevel.preview

import org.json.JSONObject

/**
 * Open profile edits. Each profile intent records in personal_profile_patch the mask of the
 * fields it changed: bit i stands for fields[i].
 */
internal class ProfilePatches(private val p: PersonalStore) {
    // The canonical profile at rev with the fields of every open patch laid over it, oldest first.
    fun read(rev: Long): PersonalEditor {
        val key = uuid(PersonalStore.PROFILE_ID)
        val body = if (rev > 0L) p.native.read(key, rev, "profile") else PersonalStore.emptyProfile()
        var generation = 0L
        var status = "synced"
        var pending = 0L
        p.s.query("SELECT i.generation,i.status,p.mask FROM personal_intent i JOIN personal_profile_patch p USING(generation) WHERE i.status NOT IN ('done','superseded') AND p.mask<>0 ORDER BY i.generation").use { c ->
            while (c.moveToNext()) {
                val mask = c.getLong(2)
                val patch = p.native.read(key, c.getLong(0), "profile", true)
                fields.forEachIndexed { i, f -> if (mask and (1L shl i) != 0L) body.put(f, patch.get(f)) }
                generation = c.getLong(0)
                status = c.getString(1)
                pending = pending or mask
            }
        }
        return PersonalEditor(PersonalStore.PROFILE_ID, "profile", rev, generation, body, status, pendingMask = pending)
    }

    fun put(generation: Long, mask: Long) = p.s.insert("personal_profile_patch", "generation,mask", listOf(generation, mask))

    companion object {
        val fields = listOf("sex", "birthDate", "height", "weight", "onboarding")

        // Bit i is set when fields[i] differs between the two bodies.
        fun difference(before: JSONObject, after: JSONObject): Long =
            fields.foldIndexed(0L) { i, mask, f -> if (before.nullable(f) != after.nullable(f)) mask or (1L shl i) else mask }
    }
}
