package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/** Edit count used when the dispatch-time basis of an op is not known. */
internal const val UNKNOWN_EDITS = -1

/** Binds `op` to this form state. The dispatch-time edit count is recovered only when
 *  the pending signature matches the op's input signature; the pending values are cleared. */
internal fun recoveredState(state: MealEstimateFormState, op: MealEstimateLocal): MealEstimateFormState {
    // An op already bound keeps its dispatch edits; re-binding would reset them.
    if (op.id == state.op) return state
    // Pending values count only for the op whose input matches them; any other op is never
    // auto-applied.
    val recorded = if (state.pendingSig != null && state.pendingEdits != null && state.pendingSig == op.inputSig)
        state.pendingEdits!! else UNKNOWN_EDITS
    // Pending values are cleared so a later op cannot reuse this basis.
    return state.copy(op = op.id, dispatchEdits = recorded, pendingSig = null, pendingEdits = null)
}

/** May `state` auto-apply `op` for input `sig`? Only when this form dispatched the op,
 *  it is not yet applied, the input is unchanged and the meal was not edited since dispatch. */
internal fun autoApplicable(
    state: MealEstimateFormState, op: MealEstimateLocal, sig: String, mealEdits: Int,
): Boolean = state.op == op.id && state.appliedOp != op.id && op.inputSig == sig &&
    state.dispatchEdits != UNKNOWN_EDITS && mealEdits == state.dispatchEdits && op.entry() != null

/**
 * The title handed to the estimate: blank when the title is absent or auto-generated,
 * or when a meal is being created and its title was not edited.
 */
internal fun estimateInputTitle(titleNull: Boolean, creating: Boolean, titleEdited: Boolean, titleAuto: Boolean, title: String): String =
    if (!titleNull && !titleAuto && (!creating || titleEdited)) title else ""

/**
 * Apply an accepted estimate: append one history row and replace every `ai`-sourced
 * item with the estimate's items.
 */
internal fun applyEstimate(
    meal: AuthorMealValue,
    savedHistory: List<AuthorEstimateValue>,
    entry: AuthorEstimateValue,
): AuthorMealValue {
    // Items without a source are matched against earlier estimates' items; each match
    // is dropped once, the rest are kept.
    val pendingAi = (meal.estimates ?: emptyList()).flatMap { it.items }.toMutableList()
    // remove drops only the first equal item, so duplicates are matched one for one. For example,
    // three equal sourceless items against two in earlier estimates leave one kept.
    val kept = (meal.items ?: emptyList()).filter { item ->
        if (item.inputSource != null) item.inputSource != "ai" else !pendingAi.remove(item)
    }
    // The history copy carries no source.
    val entryCopy = entry.copy(items = entry.items.map { it.copy(inputSource = null) })
    val withHistory = meal.copy(estimates = savedHistory + entryCopy)
    // Kept items come first, then the estimate's items in estimate order.
    return AuthorNutrition.items(withHistory, kept + entry.items.map { it.from("ai") })
}

/**
 * The meal-estimate section: runs an estimate for the current input, shows its status,
 * lets the estimate be applied, and offers retry, resend, check and save actions.
 */
@Composable
internal fun MealEstimateSection(
    g: PreviewGraph,
    visit: String,
    role: String,
    /** The title as handed to the estimate; part of the input signature. */
    title: String,
    text: String,
    photos: List<AuthorPhotoValue>,
    mealEdits: Int,
    state: MealEstimateFormState,
    onState: (MealEstimateFormState) -> Unit,
    onApply: (AuthorEstimateValue) -> Unit,
    saveLabel: String,
    onSave: () -> Unit,
    enabled: Boolean,
    /** Whether the save action is offered once the estimate is applied. */
    showSave: Boolean = true,
    /** Whether the section is shown at all. */
    visible: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var running by remember { mutableStateOf(false) }
    val language = MealEstimateStore.language()
    val sig = MealEstimateStore.inputSig(role, language, title, text, photos.map { it.file })

    // Effects and click handlers read latest, so they see the newest state rather than the one
    // from their own composition.
    val latest by rememberUpdatedState(state)
    // Re-read the visit's estimate op whenever the store changes.
    val localOp by produceState<MealEstimateLocal?>(null, visit, state.op) {
        // collectLatest drops a read still running when a newer change arrives.
        g.store.changes.collectLatest { value = withContext(Dispatchers.IO) { g.mealEstimates.bound(visit, state.op) } }
    }
    // Unit key: refreshes once each time the section enters composition, off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { recoverMealEstimates(g) } }
    val current = localOp
    // An op this form did not dispatch itself is adopted with its recovered basis.
    LaunchedEffect(current?.id) {
        if (current == null) return@LaunchedEffect
        // Compared against latest, since the state captured by this effect may already be
        // outdated.
        if (current.id != latest.op) {
            onState(recoveredState(latest, current))
        }
    }
    LaunchedEffect(current?.id, current?.status, state.op, state.dispatchEdits) {
        if (current == null) return@LaunchedEffect
        if (autoApplicable(state, current, sig, mealEdits)) {
            onApply(current.entry()!!)
            // Copies latest so fields changed meanwhile are kept.
            onState(latest.copy(appliedOp = current.id, appliedSig = current.inputSig))
        }
    }

    // The effects above are declared before this return, so a hidden section still adopts and
    // auto-applies ops.
    if (!visible) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Busy covers both a local dispatch in flight and an op the store reports as active.
        val busy = running || current?.active == true
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("meal-estimate-progress"))
            Text(tr("Анализируем еду…", "Analyzing meal…"), modifier = Modifier.testTag("meal-estimate-status"))
        }
        if (current != null) {
            if (!busy) {
                Text(
                    mealEstimateStatusText(current, english()),
                    modifier = Modifier.testTag("meal-estimate-status"),
                )
            }
            val entry = current.entry()
            if (entry != null && state.appliedOp != current.id) {
                // An estimate for different input is never offered for applying.
                if (current.inputSig != sig) {
                    Text(
                        "Оценка относится к прежнему вводу и не применена: изменились название, пояснение или фото.",
                        modifier = Modifier.testTag("meal-estimate-stale"),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    // A recovered op has UNKNOWN_EDITS, which autoApplicable always rejects, so
                    // this button is the only way to apply it.
                    if (state.op == current.id && state.dispatchEdits == UNKNOWN_EDITS) {
                        Text(
                            "Оценка этого визита восстановлена; применить её можно только явно.",
                            modifier = Modifier.testTag("meal-estimate-recovered"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    OutlinedButton(
                        onClick = {
                            onApply(entry)
                            onState(
                                recoveredState(latest, current)
                                    .copy(appliedOp = current.id, appliedSig = current.inputSig),
                            )
                        },
                        modifier = Modifier.testTag("meal-estimate-apply"),
                    ) { Text(tr("Применить оценку", "Apply estimate")) }
                }
            }
            // Applied but the input has changed since, so the run button below is offered again.
            if (entry != null && state.appliedOp == current.id && current.inputSig != sig) {
                Text(
                    "Ввод изменился после оценки: нажмите «Оценить», чтобы оценить заново.",
                    modifier = Modifier.testTag("meal-estimate-outdated"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (entry != null) {
                EstimateLines(entry)
            }
            Row(modifier = Modifier) {
                if (current.status == "retryable") {
                    TextButton(
                        onClick = { scope.launch { retryMealEstimateInIo(g, current) } },
                        modifier = Modifier.testTag("meal-estimate-retry"),
                    ) { Text(tr("Повторить", "Retry")) }
                }
                // Resend is withheld while the op reports still_running; check is still offered.
                if (current.status == "interrupted" && current.error != "still_running") {
                    TextButton(
                        onClick = { scope.launch { resendMealEstimateInIo(g, current) } },
                        modifier = Modifier.testTag("meal-estimate-resend"),
                    ) { Text(tr("Отправить заново", "Resend")) }
                }
                if (current.status == "interrupted") {
                    TextButton(
                        onClick = { scope.launch { checkMealEstimateInIo(g, current) } },
                        modifier = Modifier.testTag("meal-estimate-check"),
                    ) { Text(tr("Проверить", "Check")) }
                }
            }
        }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Applied only while the applied signature matches the current input; editing title, text
        // or photos brings back the run button.
        val applied = state.appliedSig == sig && state.appliedOp != null
        if (applied && !showSave) {
            Text(
                tr("Оценка готова · позиции добавлены", "Estimate ready · items added"),
                color = MaterialTheme.colorScheme.primary,
            )
        } else if (applied) {
            FilledTonalButton(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().testTag("meal-estimate-save"),
                enabled = enabled,
            ) { Text(saveLabel) }
        } else {
            FilledTonalButton(
                onClick = {
                    running = true
                    error = null
                    onState(latest.copy(pendingSig = sig, pendingEdits = mealEdits))
                    scope.launch {
                        try {
                            val dispatched = withContext(Dispatchers.IO) { startMealEstimate(g, visit, role, title, text, photos) }
                            // Uses latest, not state, because state may have changed while
                            // startMealEstimate was suspended; mealEdits is the value captured at click
                            // time.
                            onState(latest.copy(op = dispatched.id, dispatchEdits = mealEdits))
                        } catch (e: Exception) {
                            // Falls back to toString when the exception has no message.
                            error = e.message ?: e.toString()
                        } finally {
                            running = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("meal-estimate-run"),
                enabled = enabled && !busy && (title.isNotBlank() || text.isNotBlank() || photos.isNotEmpty()),
            ) { Text(tr("Оценить", "Estimate")) }
        }
    }
}

/** The estimate's label and one line per item with amount, calories and macros. */
@Composable
internal fun EstimateLines(e: AuthorEstimateValue) {
    Text(
        (if (e.synthetic) "Синтетическая локальная оценка — не ответ модели" else "Оценка по описанию и фото") +
            " · " + e.title,
        modifier = Modifier.testTag("meal-estimate-label"),
        style = MaterialTheme.typography.labelMedium,
    )
    for (item in e.items) {
        Text(
            item.name + " · " + foodAmount(item.grams) + " г · " + foodAmount(item.calories) +
                " ккал · Б " + foodAmount(item.protein) + " / Ж " + foodAmount(item.fat) +
                " / У " + foodAmount(item.carbs),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
