package app.ralrevel.preview

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Единый предикат допуска сбора: [reason] возвращает `null`, если сбор разрешён,
 * иначе причину отказа. [check] и [pass] закрывают гейт по этой причине.
 */
class CollectionAdmission(private val graph: PreviewGraph) : CollectionGate {

    /** Лок коммитов: [commit] выполняет запись под его read-lock'ом. */
    val lock = ReentrantReadWriteLock()

    /**
     * The lambda defers reason(), so the current state is read on each invocation rather than at
     * construction.
     */
    val reads = SourceReads { reason() }

    /** `null` — сбор разрешён, иначе причина отказа. */
    fun reason(): String? =
        try {
            admission()
        } catch (unreadable: LinkUnreadable) {
            // Нечитаемая ссылка — гейт закрыт так же, как при замене дневника.
            "replacement_hold"
        }

    /**
     * Порядок проверок: удержание → возвратный зачин → legacy-реплика → удаление аккаунта →
     * режим ссылки.
     */
    private fun admission(): String? {
        val dying = graph.hold.reason()
        when {
            dying == "deletion_pending" -> return "deletion_pending"
            dying?.startsWith("return_") == true -> return "return_hold"
            // account_deleted is the only hold that falls through here; deleted() resolves it
            // after the later checks.
            dying != null && dying != "account_deleted" -> return "replacement_hold"
        }
        // Return seeding is judged before the legacy and deletion checks, so it can block even a
        // legacy replica or a deleted account.
        returnSeeding()?.let { return it }
        // Legacy-реплика только для чтения, сбор запрещён.
        if (graph.legacyReplica) return "legacy_readonly"
        if (dying == "account_deleted") return deleted()
        // A null mode closes the gate just like an unrecognised one.
        val mode = graph.link.mode ?: return "unknown_mode"
        return when (mode) {
            "choose" -> "diary_mode_undecided"
            "new" -> if (graph.replicaHydrated) null else "replica_loading"
            "revoked" -> null
            "none" -> null
            "restore" -> when {
                graph.replicaHydrated -> null
                // Реплика ещё не начала восстанавливаться.
                graph.store.scalar("SELECT count(*) FROM replica_lifecycle") == 0L -> "restore_wait"
                else -> "replica_loading"
            }
            // Неизвестный режим — гейт закрыт.
            else -> return "unknown_mode"
        }
    }

    /** Сбор после удаления аккаунта: только в своей реплике, где он шёл, и после её загрузки. */
    private fun deleted(): String? {
        val dying = graph.link.deletion() ?: return "account_deleted_unknown"
        return when {
            // A deletion recorded for another database blocks collection here, whatever its flag
            // says.
            dying.db != graph.databaseName -> "account_deleted_other_replica"
            // Без явного флага сбор считается включённым только в режимах new и restore.
            dying.collect?.not() ?: (graph.link.mode !in setOf("new", "restore")) ->
                "account_deleted_not_collecting"
            graph.replicaHydrated -> null
            else -> "account_deleted_unloaded"
        }
    }

    /** Вердикт [ReturnCollectionRules] по возвратному зачину. */
    private fun returnSeeding(): String? =
        // Сбой чтения ссылки пробрасывается, прочие сбои закрывают гейт.
        try {
            ReturnCollectionRules.admission(graph.link.returnCollection(), graph.databaseName) {
                ReturnSeeds.problem(graph.store, it, false)
            }
        } catch (unreadable: LinkUnreadable) {
            // Rethrown so that reason() reports an unreadable link as replacement_hold instead of
            // return_seed_unreadable.
            throw unreadable
        } catch (_: Exception) {
            "return_seed_unreadable"
        }

    /** Текст для пользователя по причине отказа. */
    fun message(reason: String): String = when (reason) {
        "return_seed_missing",
        "return_seeding",
        "return_seed_unreadable" ->
            "Сбор на этом телефоне ещё не готов: граница новых данных после возврата аккаунта не подтверждена"
        "return_hold" ->
            "Сбор приостановлен: идёт возврат аккаунта · после загрузки дневника сбор начнётся только с новых данных"
        "deletion_pending" ->
            "Сбор приостановлен: идёт удаление аккаунта · после подтверждённого удаления включённый сбор продолжится только на этом телефоне"
        "replacement_hold" ->
            "Сбор приостановлен: идёт замена дневника; новые записи и сбор возобновятся в новом дневнике"
        "diary_mode_undecided" ->
            "Сбор начнётся после выбора: новый дневник или восстановление"
        "restore_wait" ->
            "Сбор начнётся после восстановления дневника через компьютер"
        "replica_loading" ->
            "Сбор начнётся после загрузки дневника"
        "account_deleted_other_replica",
        "account_deleted_unknown" ->
            "Аккаунт удалён · сбор в этой копии дневника не выполняется"
        "account_deleted_not_collecting" ->
            "Сбор в этом дневнике до удаления аккаунта не выполнялся · он не включается"
        "account_deleted_unloaded" ->
            "Аккаунт удалён до загрузки дневника · сбор не выполняется"
        "legacy_readonly" ->
            "Офлайн-копия прежнего preview только для чтения · сбор не выполняется"
        else -> "Сбор не выполняется в текущем состоянии подключения"
    }

    /** Бросает [CollectionNotAdmitted], если сбор не разрешён. */
    override fun check() {
        reason()?.let { throw CollectionNotAdmitted(it) }
    }

    /** Выполняет [block] под read-lock'ом [lock]. */
    override fun <T> commit(block: () -> T): T {
        // The lock is taken before try, so a failed lock() never triggers an unlock. Read locks
        // are shared between commits, and only a write-lock holder excludes them.
        lock.readLock().lock()
        try { return block() } finally { lock.readLock().unlock() }
    }

    /** Проверяет допуск и выполняет [block] с установленным флагом [CollectionScope.active]. */
    suspend fun <T> pass(block: suspend () -> T): T = withContext(CollectionScope.active.asContextElement(true)) {
        // check() runs inside the context, so the flag is already true during the admission check.
        // The element restores the previous value when the block exits.
        check()
        block()
    }
}
