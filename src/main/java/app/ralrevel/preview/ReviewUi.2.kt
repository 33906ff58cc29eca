package app.ralrevel.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun MutableState<ReviewEditor>.editorOf(): ReviewEditor =
    value

private fun MutableState<ReviewForm?>.formOf(): ReviewForm? =
    value

private fun MutableState<ReviewEditor>.editorNow(): ReviewEditor =
    value

private fun MutableState<Pair<String, String>>.pairOf(): Pair<String, String> =
    value

private fun MutableState<Boolean>.isBusy(): Boolean =
    value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.draftText(): String =
    value

private fun MutableState<Boolean>.isEditing(): Boolean =
    value

private fun MutableState<Boolean>.setEditing(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isDirty(): Boolean =
    value

private fun MutableState<Boolean>.setDirty(value: Boolean) {
    this.value = value
}

private fun MutableState<ReviewAnalysis?>.analysisOf(): ReviewAnalysis? =
    value

private fun MutableState<List<MemoryHeader>?>.headersOf(): List<MemoryHeader>? =
    value

private fun MutableState<String>.searchText(): String =
    value

private fun MutableState<Boolean>.isVisible(): Boolean =
    value

private fun MutableState<Boolean>.setVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Long?>.timestampOf(): Long? =
    value

private fun MutableState<Boolean>.isLoading(): Boolean =
    value

private fun MutableState<Boolean>.setLoading(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.setError(value: String?) {
    this.value = value
}

private fun MutableState<ReviewForm?>.setForm(value: ReviewForm?) {
    this.value = value
}

private fun MutableState<String>.noteText(): String =
    value

private fun MutableState<FeedbackLocal?>.feedbackOf(): FeedbackLocal? =
    value

// Writes pending draft changes synchronously so they survive the screen going away.
internal fun flushOnStop(
    writer: ReviewDraftWriter,
    scope: DisposableEffectScope,
    draftError: String,
    errorState: MutableState<String?>,
) {
    if (writer.hasPending()) {
        val result = runCatching {
            // This blocks the calling thread until the flush finishes, so the draft is written
            // before the stop or dispose completes. A failure only sets the error message.
            runBlocking(Dispatchers.IO) {
                writer.flush()
            }
        }
        if (result.exceptionOrNull() != null) {
            errorState.setError(draftError)
        }
    }
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    writer: ReviewDraftWriter,
    draftError: String,
    errorState: MutableState<String?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            flushOnStop(
                writer = writer,
                scope = this,
                draftError = draftError,
                errorState = errorState,
            )
        }
    }
    lifecycle.addObserver(observer)

    return onDispose {
        // The observer is removed before the final flush, so a later stop event cannot start a
        // second flush after disposal.
        lifecycle.removeObserver(observer)
        flushOnStop(
            writer = writer,
            scope = this@observeLifecycle,
            draftError = draftError,
            errorState = errorState,
        )
    }
}

private fun editField(
    writer: ReviewDraftWriter,
    busy: MutableState<Boolean>,
    formState: MutableState<ReviewForm?>,
    key: String,
    value: String?,
) {
    // Edits are ignored while a flush from leaveScreen is running.
    if (busy.isBusy()) {
        return
    }
    // This throws IllegalStateException if no form is loaded.
    val current = checkNotNull(formState.formOf())
    val body = current.body
    // This copies the listed keys into a new object, so the current form's body is never mutated.
    val values = JSONObject(body, current.body.keys().asSequence().toList().toTypedArray())
    // A null value is stored as JSONObject.NULL so the key stays present; putting a plain null
    // would remove it.
    values.put(key, value ?: JSONObject.NULL)
    val next = current.copy(body = values)
    writer.edited(next)
    formState.setForm(next)
}

private fun leaveScreen(
    writer: ReviewDraftWriter,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draftError: String,
    errorState: MutableState<String?>,
    action: () -> Unit,
) {
    if (busy.isBusy()) {
        return
    }
    if (!writer.hasPending()) {
        action()
        return
    }

    // The busy flag blocks repeated leave requests and edits until the flush ends.
    busy.setBusy(true)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                writer.flush()
            }
            // The action runs only after a successful flush. On failure the user stays and sees
            // the error.
            action()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a draft error.
            throw e
        } catch (e: Exception) {
            errorState.setError(draftError)
        } finally {
            busy.setBusy(false)
        }
    }
}
