package app.ralrevel.preview

/**
 * Что прочитано о связке.
 *
 *  readable  — связка прочитана.
 *  barrier   — замок замены, если есть.
 *  observed  — наблюдённое значение, иначе null.
 *  deletion  — замок удаления, иначе null.
 *  ret       — замок возврата, иначе null.
 */
data class LinkView(
    val readable: Boolean,
    val barrier: ReplaceBarrier?,
    val observed: String?,
    val deletion: String? = null,
    val ret: ReturnBarrier? = null,
) {
    /**
     * As a data class, any view with readable false and every other field null equals this one.
     */
    companion object {
        /** Вид для нечитаемой связки: ничего не утверждает. */
        val UNREADABLE: LinkView = LinkView(readable = false, barrier = null, observed = null)
    }
}
