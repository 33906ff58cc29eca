package app.ralrevel.preview

import kotlinx.coroutines.CompletableDeferred

/** Попытка привязки: finish завершает её результатом, succeeded ждёт этого результата. */
class LinkAttempt internal constructor(val owner: String, val installation: String) {
    private val done = CompletableDeferred<Boolean>()
    val finished: Boolean get() = done.isCompleted
    /**
     * complete has no effect after the first call, so the first finish result is the one every
     * succeeded() caller receives.
     */
    internal fun finish(linked: Boolean) { done.complete(linked) }
    suspend fun succeeded(): Boolean = done.await()
}
