/*
 * Records the return seeding state for one database and converts it to and from an ordered map. of
 * accepts only a map holding exactly the seven string fields before it calls the constructor. The
 * constructor then checks the ids, the status and both timestamps. boundary turns returnedAt into
 * the moment that admission rules pass on to seed checks.
 */
package app.ralrevel.preview

data class ReturnCollection(
    val op: String,
    val owner: String,
    val installationId: String,
    val db: String,
    val returnedAt: String,
    val status: String,
    val created: String,
) {
    /**
     * op, owner and installationId must be uuids, status must be seeding or seeded, and both
     * timestamps must parse. db is not checked. A failure throws IllegalArgumentException, which
     * of turns into return_seed_unreadable.
     */
    init {
        require(
            ReturnFormat.uuid(op) && ReturnFormat.uuid(owner) && ReturnFormat.uuid(installationId) &&
                status in STATES &&
                ReturnFormat.instant(returnedAt) != null && ReturnFormat.instant(created) != null,
        ) { "return_collection" }
    }

    /**
     * The !! cannot fail because init already required returnedAt to parse.
     */
    val boundary: ReplaceMoment get() = ReturnFormat.moment(ReturnFormat.instant(returnedAt)!!)

    fun obj(): LinkedHashMap<String, Any?> = linkedMapOf<String, Any?>().also {
        it["op"] = op
        it["owner"] = owner
        it["installationId"] = installationId
        it["db"] = db
        it["returnedAt"] = returnedAt
        it["status"] = status
        it["created"] = created
    }

    /**
     * Only the status is shown, so the ids and timestamps stay out of the string.
     */
    override fun toString(): String = "ReturnCollection(status=$status)"

    companion object {
        const val SEEDING = "seeding"
        const val SEEDED = "seeded"
        val STATES = setOf(SEEDING, SEEDED)

        // Presence rides on its own flag: absent yields null, present must
        // hold exactly the expected fields.
        fun of(o: Any?, present: Boolean): ReturnCollection? {
            if (!present) return null
            val m = o as? Map<*, *>
                ?: throw BackupFault("return_seed_unreadable")
            if (!ReturnFormat.exactly(m, "op", "owner", "installationId", "db", "returnedAt", "status", "created")) {
                throw BackupFault("return_seed_unreadable")
            }
            return try {
                ReturnCollection(
                    m.s("op"),
                    m.s("owner"),
                    m.s("installationId"),
                    m.s("db"),
                    m.s("returnedAt"),
                    m.s("status"),
                    m.s("created"),
                )
            } catch (e: BackupFault) {
                throw e
            } catch (_: Exception) {
                throw BackupFault("return_seed_unreadable")
            }
        }

        private fun Map<*, *>.s(key: String): String =
            this[key] as? String ?: throw BackupFault("return_seed_unreadable")
    }
}
