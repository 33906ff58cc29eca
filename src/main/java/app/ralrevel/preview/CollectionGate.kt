package app.ralrevel.preview

/**
 * Контракт гейта сбора.
 *
 * [check] — проверка допуска без лока.
 * [commit] — короткий коммит под read-lock'ом.
 */
interface CollectionGate {
    /**
     * A passed check holds no lock, so state may change before commit.
     */
    fun check()
    fun <T> commit(block: () -> T): T
}
