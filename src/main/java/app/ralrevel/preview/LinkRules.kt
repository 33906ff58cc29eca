/*
 * Checks identity changes and writer replace steps without side effects. accept returns same,
 * observed or identity_changed; adopt, transition, release and activate return null to allow a
 * step or an error code to refuse it. Conditions run in order, so the first failing one picks the
 * code.
 */
package app.ralrevel.preview

/** Pure local decision rules for link identity and replace barriers. */
object LinkRules {
    /** Сравнивает прежнюю и новую идентичность: «same», «observed» (смена writer при barrier
     * в operation/committed) или «identity_changed». */
    fun accept(previous: LinkIdentity?, next: LinkIdentity, barrier: ReplaceBarrier?,
               origin: String, mode: String?): String = when {
        // No earlier identity means nothing to compare, so any next identity is same, with or
        // without a barrier.
        previous == null -> "same"
        previous.installation != next.installation || previous.device != next.device ||
            previous.kind != next.kind || previous.owner != next.owner -> "identity_changed"
        // This runs before the writer check, so a barrier for another origin or mode refuses even
        // an unchanged writer.
        barrier != null && (barrier.origin != origin || barrier.mode != mode) -> "identity_changed"
        previous.writer == next.writer -> "same"
        // The writer changed, so only a barrier in operation or committed makes it observed; a
        // null barrier gives identity_changed.
        barrier?.phase in setOf("operation", "committed") -> "observed"
        else -> "identity_changed"
    }

    /** Проверяет proof замены writer e0 на e1 против barrier; null означает, что замену можно принять. */
    fun adopt(barrier: ReplaceBarrier?, id: String, e0: String, e1: String,
              identity: LinkIdentity, observed: String?, proof: ReplaceDescriptor): String? = when {
        barrier == null -> "replace_barrier_missing"
        barrier.id != id || proof.id != id -> "replace_record_mismatch"
        barrier.phase !in setOf("operation", "committed") -> "replace_phase"
        proof.status != "committed" -> "replace_not_committed"
        proof.installation != identity.installation -> "replace_record_mismatch"
        // Barrier and proof must both name e0 as the old writer and e1 as the new one, and the
        // result's newWriter must also be e1.
        barrier.writer != e0 || proof.writer != e0 || barrier.newWriter != e1 || proof.newWriter != e1 ||
            proof.result?.get("newWriter") != e1 -> "replace_record_mismatch"
        observed != null && observed != e1 -> "replace_record_mismatch"
        // The local writer may be e0, or e1 only once committed; e1 during operation gives
        // replace_record_mismatch.
        identity.writer != e0 && (barrier.phase != "committed" || identity.writer != e1) -> "replace_record_mismatch"
        proof.coverage == null || proof.coverage != barrier.c || !barrier.c.same(proof.result?.get("coverageStart")) ->
            "replace_record_mismatch"
        // A null generation is refused here so the assertion below cannot throw.
        proof.generation == null -> "replace_record_mismatch"
        // It must be strictly newer: 5 against 5 gives replace_generation.
        proof.generation!! <= barrier.generation -> "replace_generation"
        proof.sha != barrier.sha || proof.bytes != barrier.bytes ||
            proof.result?.get("archiveSha256") != barrier.sha -> "replace_record_mismatch"
        else -> null
    }

    /** Неизменные поля barrier должны совпадать; после prepare также newWriter/sha/bytes, после
     * выбора новой базы — newDb/newFiles. Фазы идут prepare → operation → committed → activating. */
    fun transition(old: ReplaceBarrier, next: ReplaceBarrier): String? {
        // For example, prepare to operation may first set newWriter, but from operation on any
        // change to it is a mismatch; a null old newDb lets next set it.
        if (old.id != next.id || old.c != next.c || old.writer != next.writer ||
            old.generation != next.generation || old.oldDb != next.oldDb ||
            old.oldFiles != next.oldFiles || old.origin != next.origin ||
            old.mode != next.mode || (old.phase != "prepare" &&
                (old.newWriter != next.newWriter || old.sha != next.sha || old.bytes != next.bytes)) ||
            (old.newDb != null && (old.newDb != next.newDb || old.newFiles != next.newFiles))) {
            return "replace_record_mismatch"
        }
        // Beyond single forward steps, only committed and activating may repeat; operation to
        // activating, or any step back, gives replace_phase.
        return if ((old.phase to next.phase) in setOf(
            "prepare" to "operation", "operation" to "committed",
            "committed" to "activating", "activating" to "activating", "committed" to "committed")) null
        else "replace_phase"
    }

    /** Освобождение barrier: local_prepare только в prepare, отказ — в prepare или operation. */
    fun release(barrier: ReplaceBarrier?, id: String, proof: String): String? {
        if (barrier == null) return "replace_barrier_missing"
        if (barrier.id != id) return "replace_record_mismatch"
        if (proof == "local_prepare") return if (barrier.phase == "prepare") null else "replace_phase"
        // Refusal proofs also release in operation, but never in committed or activating.
        if (proof in setOf("cancelled", "rejected", "refused"))
            return if (barrier.phase in setOf("prepare", "operation")) null else "replace_phase"
        return "replace_proof"
    }

    /** Активация допустима, только когда указатель базы уже совпадает с newDb. */
    fun activate(barrier: ReplaceBarrier?, id: String, pointerDb: String?): String? = when {
        barrier == null -> "replace_barrier_missing"
        barrier.id != id -> "replace_record_mismatch"
        // Repeat calls in activating pass while the pointer stays on newDb.
        barrier.phase == "activating" -> if (pointerDb == barrier.newDb) null else "replace_pointer"
        // From committed, newDb must be chosen; a null newDb falls through to replace_phase.
        barrier.phase == "committed" && barrier.newDb != null && pointerDb == barrier.newDb -> null
        else -> "replace_phase"
    }
}
