/*
 * Counts sync work in three groups, with every query run inside s.readSnapshot. inFlight counts
 * outbox rows that are prepared or accepted.
 */
package app.ralrevel.preview

object SyncBacklog {
    data class Counts(val inFlight: Long, val waiting: Long, val attention: Long)
    fun read(s: NativeStore): Counts = s.readSnapshot {
        val inFlight = s.scalar("SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')")
        /**
         * Pending rows from five tables are added together. Author rows are skipped once an
         * author_ref with the same id exists. Overlay rows are skipped while their outbox entry is
         * still in flight.
         */
        val waiting = s.scalar("SELECT count(*) FROM personal_intent WHERE status='pending'") +
            s.scalar("SELECT count(*) FROM author_pending p WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=p.id)") +
            s.scalar("SELECT count(*) FROM author_file f WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=f.id)") +
            s.scalar("SELECT count(*) FROM author_comment c WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=c.id)") +
            s.scalar("SELECT count(*) FROM overlay o WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM outbox x WHERE x.id=o.id AND x.state IN ('prepared','accepted'))")
        /**
         * A problem intent is skipped if a newer generation with the same id and kind exists and
         * is not superseded.
         */
        val attention = s.scalar("SELECT count(*) FROM personal_intent i WHERE status IN ('conflict','retired','blocked') AND NOT EXISTS(SELECT 1 FROM personal_intent j WHERE j.id=i.id AND j.kind=i.kind AND j.generation>i.generation AND j.status<>'superseded')") +
            s.scalar("SELECT count(*) FROM overlay WHERE status IN ('conflict','retired')")
        Counts(inFlight, waiting, attention)
    }
}
