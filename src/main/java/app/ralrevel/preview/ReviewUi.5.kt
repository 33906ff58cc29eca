package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun reviewScreenLeaveAction(onLeave: () -> Unit, writer: ReviewDraftWriter, scope: CoroutineScope, sent: MutableState<Boolean>, draftBody: String, textState: MutableState<String>) {
    reviewScreenLeave(writer, scope, sent, draftBody, textState, onLeave)
}

// Card for an already saved review; the analysis is only shown while it still matches the draft text.
@Composable
private fun SavedReviewItem(
    editor: ReviewEditor,
    scope: CoroutineScope,
    visits: ReviewVisits,
    formState: MutableState<ReviewForm>,
    listState: LazyListState,
    draftBody: String,
    confirmState: MutableState<Boolean>,
    analysisState: MutableState<ReviewAnalysis?>,
    analysisTimeState: MutableState<Long?>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>
) {
    // The saved draft is trimmed before comparing, so edits that differ only in surrounding
    // whitespace keep the analysis visible.
    val analysis = analysisState.value?.takeIf { it.text == nullable(editor.body, "draft")?.trim() }
    // A stored analysis time wins and is still shown when the analysis itself was dropped as
    // stale; the analysis's own timestamp is only the fallback.
    val createdMs = analysisTimeState.value ?: analysis?.createdMs
    val canonical = analysis != null && analysis.canonical
    val isSaving = saving.value
    val onEdit = remember(editor, scope, visits, formState, listState, draftBody) {
        { editSavedReview(editor, scope, saving, listState, formState, editing) }
    }
    val onConfirm = remember(confirmState) {
        { confirmState.value = true }
    }
    SavedReviewCard(editor, createdMs, canonical, isSaving, onEdit, onConfirm)
}

private fun editSavedReview(
    editor: ReviewEditor,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    listState: LazyListState,
    formState: MutableState<ReviewForm>,
    editing: MutableState<Boolean>
) {
    // Parsed before launching, so malformed JSON throws at the click and leaves the saving flag
    // untouched. Parsing the string gives the form its own JSONObject, separate from editor.body.
    val form = ReviewForm(editor, JSONObject(editor.body.toString()))
    // Raised before the coroutine starts, so the card's actions are disabled from the click
    // onwards; the finally block clears it even if the scroll is cancelled.
    saving.value = true
    scope.launch {
        try {
            formState.value = form
            editing.value = true
            listState.animateScrollToItem(0)
        } finally {
            saving.value = false
        }
    }
}

@Composable
private fun ReviewFormContent(
    form: ReviewForm,
    formState: MutableState<ReviewForm>,
    writer: ReviewDraftWriter,
    analysisState: MutableState<ReviewAnalysis?>,
    graph: PreviewGraph,
    scope: CoroutineScope,
    draftBody: String,
    onAnalyzed: (ReviewAnalysis, Long) -> Unit,
    pendingState: MutableState<Boolean>,
    analysisTimeState: MutableState<Long?>,
    editor: ReviewEditor,
    onSaved: (ReviewForm, Long, Boolean) -> Unit,
    saving: MutableState<Boolean>,
    analyzing: MutableState<Boolean>,
    statusState: MutableState<String?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Как прошёл день?", "How was the day?"), style = MaterialTheme.typography.titleMedium)
        // The tiles are read-only while saving, matching the text field.
        MoodTiles(
            nullable(form.body, "mood"),
            !saving.value,
            remember(formState, writer) {
                { mood -> reviewScreenEdit(writer, saving, formState, "mood", mood) }
            }
        )
        // A missing draft shows as empty. Every keystroke goes through reviewScreenEdit under the
        // "draft" key.
        OutlinedTextField(
            value = nullable(form.body, "draft") ?: "",
            onValueChange = remember(formState, writer) {
                { reviewScreenEdit(writer, saving, formState, "draft", it) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-draft"),
            enabled = !saving.value,
            label = { Text(tr("Черновик", "Draft")) },
            supportingText = { Text(tr("Опишите день своими словами", "Describe the day in your own words")) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 10,
            minLines = 3,
            colors = detailFieldColors()
        )
        // A missing draft is checked as an empty string, and analysis is blocked while a save or
        // another analysis is running.
        val canAnalyze = !saving.value && !analyzing.value && AssistantStore.valid(nullable(form.body, "draft") ?: "")
        Button(
            onClick = remember(formState, analysisState, graph, scope, writer, draftBody, onAnalyzed, pendingState, analysisTimeState) {
                { reviewScreenAnalyze(graph, scope, saving, formState, analysisState, statusState, writer, draftBody, onAnalyzed, pendingState, analysisTimeState) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-analyze"),
            enabled = canAnalyze
        ) {
            Text(tr("Анализировать", "Analyze"))
        }
        // A new review can only be saved once one of its fields differs from what was loaded.
        val canSave = !saving.value && (editor.rev > 0L || editor.generation > 0L ||
            ReviewStore.fields.any { nullable(form.expected.body, it) != nullable(form.body, it) })
        OutlinedButton(
            onClick = remember(formState, analysisTimeState, scope, writer, graph, draftBody, onSaved, pendingState, analysisState) {
                { reviewScreenSave(scope, saving, formState, analysisTimeState, statusState, graph, writer, draftBody, onSaved, pendingState, analysisState, false) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-save"),
            enabled = canSave
        ) {
            Text(if (saving.value) tr("Сохранение…", "Saving…") else tr("Сохранить без анализа", "Save without analysis"))
        }
    }
}
