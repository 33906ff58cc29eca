package app.ralrevel.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ReviewScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val writer: ReviewDraftWriter,
    private val scope: DisposableEffectScope,
    private val draftError: String,
    private val errorState: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The observer is removed before flushOnStop runs, so later lifecycle events no
        // longer reach it while the draft is finished.
        flushOnStop(writer, scope, draftError, errorState)
    }
}
