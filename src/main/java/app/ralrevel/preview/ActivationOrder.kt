/*
 * Builds replica pointers from activation records and ranks a pointer against a record as "ahead",
 * "same" or "behind", comparing seq first.
 */
package app.ralrevel.preview

object ActivationOrder {
    fun of(a: ActivationRecord) = ReplicaPointer(a.db, a.files, a.generation, a.owner, maxOf(1, a.seq))

    fun next(a: ActivationRecord, db: String, files: String, generation: Long, owner: String?): ReplicaPointer =
        ReplicaPointer(db, files, generation, owner, a.seq + 1)

    fun compare(p: ReplicaPointer, a: ActivationRecord): String = when {
        // A pointer without a seq counts as "same" only when db, files and generation match, and
        // the owner is ignored here.
        p.seq == null -> if (a.sameNames(p.db, p.files, p.generation)) "same" else "behind"
        p.seq > a.seq -> "ahead"
        p.seq < a.seq -> "behind"
        a.sameNames(p.db, p.files, p.generation) && p.owner == a.owner -> "same"
        else -> "behind"
    }
}
