package app.ralrevel.preview

object ReturnCollectionRules {
    // True when nothing is owed for this database: no collection block, one
    // naming a different database, or one already seeded.
    fun settled(rc: ReturnCollection?, db: String): Boolean =
        rc === null || rc.db != db || rc.status == ReturnCollection.SEEDED

    // Null is admitted; otherwise the reason the collection for this
    // database blocks admission.
    fun admission(rc: ReturnCollection?, db: String, seedProblem: (ReplaceMoment) -> String?): String? {
        if (rc === null || rc.db != db) return null
        // A collection for this database still seeding blocks admission. Once seeded, the seed is
        // checked at its own boundary.
        if (rc.status != ReturnCollection.SEEDED) return "return_seeding"
        return if (seedProblem(rc.boundary) !== null) "return_seed_missing" else null
    }
}
