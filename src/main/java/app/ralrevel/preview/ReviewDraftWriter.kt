package app.ralrevel.preview

import java.util.concurrent.atomic.AtomicReference

/** Keeps the most recent edited form until `flush` hands it to the writer. */
class ReviewDraftWriter(private val write: (ReviewForm) -> Unit) {
    private val pending = AtomicReference<ReviewForm?>()

    fun edited(form: ReviewForm) {
        // Overwrites any unflushed form, so earlier forms are never written.
        pending.set(form)
    }

    fun hasPending(): Boolean = pending.get() != null

    /** Clears the pending form only if no newer edit arrived during the write. */
    @Synchronized
    fun flush() {
        val form = pending.get() ?: return
        write(form)
        // Compares by reference, so a newer but equal form stays pending.
        pending.compareAndSet(form, null)
    }
}
