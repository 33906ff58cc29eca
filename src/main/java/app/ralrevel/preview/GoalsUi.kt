/*
 * Composes the Goals tab from store data and one encoded navigation state. Each new value of the
 * store's change flow reloads the goal editors and the story info on Dispatchers.IO. The editors
 * are classified per day into a screen state for the list screens, while the detail and form
 * sheets look editors up by id in the raw list. All navigation goes through updateNav: subpage
 * flags, detail id, form fields and draft, and the open story. Goal mutations run on IO in the
 * composition scope and call g.enqueue() after success; a "stale_editor" failure becomes a
 * localized compare message.
 */
package app.ralrevel.preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Goals tab content: the main goal list, the past and deleted subpages, the goal detail and
 * form sheets and the story viewer. Navigation state is an encoded [GoalsTabSavedState], either
 * hoisted through [savedStateRaw]/[onSavedStateChange] or kept locally.
 */
@Composable
fun GoalsContent(
    g: PreviewGraph,
    currentDay: LocalDate,
    modifier: Modifier = Modifier,
    addRequest: Int = 0,
    bottomPadding: Dp = 168.dp,
    savedStateRaw: String? = null,
    onSavedStateChange: ((String) -> Unit)? = null,
    onOpenStoriesPeriod: (period: String, anchor: LocalDate) -> Unit = { _, _ -> },
    onOpenChatWithDraft: (draft: String) -> Unit = {},
    onEditingChange: (Boolean) -> Unit = {},
) {
    // Coroutines launched here are cancelled when GoalsContent leaves composition, so an
    // unfinished mutation also stops updating carryingIds and errors.
    val scope = rememberCoroutineScope()
    val english = english()
    val localOnly = LocalDiaryLocalOnly.current
    val palette = goalsPalette()

    val changes by g.store.changes.collectAsState()
    // Holds the encoded state only while no host value is given. Any non-null savedStateRaw takes
    // precedence and leaves this string untouched.
    var localNavRaw by rememberSaveable { mutableStateOf("") }
    val navRaw = savedStateRaw ?: localNavRaw
    // The string is decoded again only when it changes.
    val nav = remember(navRaw) { GoalsTabSavedState.decode(navRaw) }
    // Each call transforms the nav decoded for the current composition. Two calls before a
    // recomposition both start from that same value, and the second write replaces the first, so
    // related changes belong in one transform.
    fun updateNav(transform: (GoalsTabSavedState) -> GoalsTabSavedState) {
        val next = transform(nav).encode()
        // Invoking the callback yields Unit, which is non-null, so the local fallback runs only
        // when no callback was given.
        onSavedStateChange?.let { it(next) } ?: run { localNavRaw = next }
    }

    // Goal editors are re-read off the main thread on every store change; classification then
    // runs in a `remember` keyed on the goals and the current day.
    val rawGoals by produceState<List<PersonalEditor>?>(initialValue = null, changes) {
        // A new changes value restarts this producer and cancels a reload still in flight. The
        // value stays null until the first load finishes.
        value = withContext(Dispatchers.IO) { rawGoals(g) }
    }
    // Loading appears only before the first load. Later reloads keep showing the previous list
    // until their result arrives.
    val screenState = remember(rawGoals, currentDay) {
        val goals = rawGoals
        if (goals == null) GoalsScreenState.Loading
        else GoalsScreenState.Loaded(classifyGoalEditors(goals, currentDay))
    }

    // Previous-week story status, existing story ids by period and the ready previous-week story.
    val storyInfo by produceState(
        Triple(PrevWeekStoryStatus.AVAILABLE, emptyMap<PeriodBounds, String>(), null as String?),
        changes,
        currentDay,
    ) {
        // Until the first load finishes, the initial triple applies: AVAILABLE status, no story
        // ids and no ready story.
        value = withContext(Dispatchers.IO) { storyInfo(currentDay, g) }
    }
    val (prevWeekStatus, existingStoryIdsByPeriod, prevWeekReadyStoryId) = storyInfo

    // `error` is shown by the list screens; `sheetError` inside the goal's detail sheet.
    var error by remember { mutableStateOf<String?>(null) }
    var sheetError by remember { mutableStateOf<String?>(null) }
    // Ids whose carry-over is still running. They block repeat carry-overs and are passed to the
    // list and the detail sheet.
    var carryingIds by remember { mutableStateOf(setOf<String>()) }

    // detailGoalId is kept, so closing a form opened from the detail sheet shows that sheet again.
    fun closeForm() = updateNav {
        it.copy(
            formMode = null,
            formId = null,
            formNewBody = null,
            formOpenCustomDates = false,
            formDraftOwner = null,
            formDraftJson = null,
        )
    }

    // The new editor's canonical body is stored in the nav state, and the form rebuilds a
    // PersonalEditor from it. Clearing the detail id and both subpage flags makes the form open
    // over the main list.
    fun openNewGoal(period: String = "WEEK", title: String = "") {
        val editor = PersonalStore.newGoal(currentDay, period, title)
        error = null
        sheetError = null
        updateNav {
            it.copy(
                detailGoalId = null,
                formMode = "new",
                formId = editor.id,
                formNewBody = canonical(editor.body),
                formOpenCustomDates = false,
                formDraftOwner = null,
                formDraftJson = null,
                showPast = false,
                showDeleted = false,
            )
        }
    }

    // Subpage flags stay as they are, so dismissing the sheet returns to the past or deleted page
    // it came from.
    fun openDetailGoal(item: GoalDisplayItem) {
        error = null
        sheetError = null
        updateNav { it.copy(detailGoalId = item.id) }
    }

    // openCustomDates asks the form to start on custom dates. The form clears the flag through
    // onCustomDatesConsumed, so a restored state does not reopen the dates.
    fun openEditGoal(editor: PersonalEditor, openCustomDates: Boolean) {
        error = null
        sheetError = null
        updateNav {
            it.copy(
                formMode = "existing",
                formId = editor.id,
                formNewBody = null,
                formOpenCustomDates = openCustomDates,
                formDraftOwner = null,
                formDraftJson = null,
            )
        }
    }

    // Items without an editor are ignored with no message.
    fun toggleGoal(item: GoalDisplayItem, fromSheet: Boolean = false) {
        val editor = item.editor ?: return
        error = null
        sheetError = null
        scope.launch {
            // runCatching also catches coroutine cancellation, so the failure branch rethrows
            // CancellationException before treating anything as an error.
            runCatching { withContext(Dispatchers.IO) { app.ralrevel.preview.toggleGoal(editor, g) } }
                .onSuccess { g.enqueue() }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // "stale_editor" gets a fixed compare hint. Any other failure shows its own
                    // message, or a generic one when that is null.
                    val message = if (e.message == "stale_editor") {
                        if (english) "This goal changed — open it to compare."
                        else "Цель изменилась — откройте её для сверки."
                    } else {
                        e.message
                            ?: if (english) "Could not save goal change."
                            else "Не удалось сохранить изменение цели."
                    }
                    // Sheet-originated failures show inside the detail sheet, and all others show
                    // on the list screens.
                    if (fromSheet) sheetError = message else error = message
                }
        }
    }

    fun carryOverGoal(item: GoalDisplayItem, fromSheet: Boolean = false) {
        // A second request for an id already carrying is dropped.
        if (item.id in carryingIds) return
        error = null
        sheetError = null
        // The id is added before launching, so a repeated tap in the same frame is already
        // blocked.
        carryingIds = carryingIds + item.id
        scope.launch {
            try {
                // Sync is enqueued only when the second value of the returned pair is true.
                runCatching { withContext(Dispatchers.IO) { app.ralrevel.preview.carryOverGoal(item, currentDay, g) } }
                    .onSuccess { result -> if (result.second) g.enqueue() }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        val message = if (e.message == "stale_editor") {
                            if (english) "Carried goal requires review — open deleted goals to compare."
                            else "Перенесённая цель требует сверки — откройте её в удалённых."
                        } else {
                            e.message
                                ?: if (english) "Could not carry over goal."
                                else "Не удалось перенести цель."
                        }
                        if (fromSheet) sheetError = message else error = message
                    }
            } finally {
                // The finally block clears the id on success, failure and cancellation alike, so
                // the item never stays stuck as carrying.
                carryingIds = carryingIds - item.id
            }
        }
    }

    // Only the detail sheet calls this, so its failures go to sheetError alone. On success the
    // sheet is closed.
    fun deleteOrRestoreGoal(editor: PersonalEditor, action: String) {
        sheetError = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { app.ralrevel.preview.deleteOrRestoreGoal(editor, g, action) } }
                .onSuccess {
                    g.enqueue()
                    updateNav { it.copy(detailGoalId = null) }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    val message = if (e.message == "stale_editor") {
                        if (english) "This goal changed — compare current state."
                        else "Цель изменилась — сравните текущее состояние."
                    } else {
                        e.message
                            ?: if (english) "Could not complete action."
                            else "Не удалось выполнить действие."
                    }
                    sheetError = message
                }
        }
    }

    // A newer add request from the host opens a new weekly goal once; the value present when this
    // composable starts counts as already handled.
    var handledAdd by rememberSaveable { mutableIntStateOf(addRequest) }
    // handledAdd is saveable, so a configuration change does not replay an old request. For
    // example, starting at 3 sets handledAdd to 3 and opens nothing; when the host then sends 4,
    // the form opens once and handledAdd becomes 4.
    LaunchedEffect(addRequest) {
        if (addRequest > handledAdd) {
            handledAdd = addRequest
            openNewGoal("WEEK")
        }
    }

    // Tells the host whether a subpage or the form is open.
    val subScreenOrFormActive = nav.showPast || nav.showDeleted || nav.formMode != null
    // Runs again on every change of the flag.
    LaunchedEffect(subScreenOrFormActive) { onEditingChange(subScreenOrFormActive) }
    // Leaving composition always reports false, so the host does not stay in editing mode.
    DisposableEffect(Unit) {
        onDispose { onEditingChange(false) }
    }

    // If the goal open in the form or in the detail sheet is gone from the store, close it; a lost
    // form also shows a notice.
    LaunchedEffect(nav.formMode, nav.formId, nav.detailGoalId, rawGoals) {
        // Nothing is checked before the first load.
        val goals = rawGoals ?: return@LaunchedEffect
        // Only existing goals are checked, because a "new" form's id need not be in the store yet.
        if (nav.formMode == "existing" && nav.formId != null) {
            if (goals.none { it.id == nav.formId }) {
                error = if (english) {
                    "This goal is no longer available. Unsaved changes were not written."
                } else {
                    "Цель больше не найдена. Несохранённые изменения не записаны."
                }
                updateNav {
                    it.copy(
                        formMode = null,
                        formId = null,
                        formNewBody = null,
                        formOpenCustomDates = false,
                        formDraftOwner = null,
                        formDraftJson = null,
                        detailGoalId = if (it.detailGoalId == it.formId) null else it.detailGoalId,
                    )
                }
                // Returning here lets the nav change restart this effect with fresh keys. The
                // detail id is then checked against the new state.
                return@LaunchedEffect
            }
        }
        if (nav.detailGoalId != null) {
            if (goals.none { it.id == nav.detailGoalId }) updateNav { it.copy(detailGoalId = null) }
        }
    }

    // Null while loading; the deleted page then gets an empty list.
    val loaded = (screenState as? GoalsScreenState.Loaded)?.snapshot

    // The deleted page is checked first. Opening it from the past page leaves showPast set, so
    // going back from deleted lands on past.
    if (nav.showDeleted) {
        // System back closes only the current subpage, not the whole tab.
        BackHandler(enabled = true) { updateNav { it.copy(showDeleted = false) } }
        GoalsDeletedScreen(
            deletedGoals = loaded?.deletedGoals ?: emptyList(),
            currentDay = currentDay,
            english = english,
            localOnly = localOnly,
            palette = palette,
            error = error,
            bottomPadding = bottomPadding,
            modifier = modifier,
            onBack = { updateNav { it.copy(showDeleted = false) } },
            onOpenGoal = { item -> openDetailGoal(item) },
        )
    } else if (nav.showPast) {
        BackHandler(enabled = true) { updateNav { it.copy(showPast = false) } }
        // The filter is stored by name, and an unknown or empty name falls back to ALL.
        val pastFilter = runCatching {
            PastGoalFilter.valueOf(nav.pastFilter)
        }.getOrDefault(PastGoalFilter.ALL)
        GoalsPastScreen(
            screenState = screenState,
            currentDay = currentDay,
            filter = pastFilter,
            readyWeekStoryByBounds = existingStoryIdsByPeriod,
            english = english,
            localOnly = localOnly,
            palette = palette,
            error = error,
            bottomPadding = bottomPadding,
            modifier = modifier,
            onBack = { updateNav { it.copy(showPast = false) } },
            onFilterChange = { next -> updateNav { it.copy(pastFilter = next.name) } },
            onToggle = { item -> toggleGoal(item) },
            onOpenGoal = { item -> openDetailGoal(item) },
            onOpenStory = { storyId -> updateNav { it.copy(viewingStoryId = storyId) } },
            onOpenDeleted = { updateNav { it.copy(showDeleted = true) } },
        )
    } else {
        // Main list, shown when neither subpage flag is set.
        GoalsMainBody(
            screenState = screenState,
            currentDay = currentDay,
            prevWeekStoryStatus = prevWeekStatus,
            carryingIds = carryingIds,
            error = error,
            english = english,
            localOnly = localOnly,
            palette = palette,
            bottomPadding = bottomPadding,
            modifier = modifier,
            onPast = { updateNav { it.copy(showPast = true, showDeleted = false) } },
            onToggle = { item -> toggleGoal(item) },
            onOpenGoal = { item -> openDetailGoal(item) },
            onCarryOver = { item -> carryOverGoal(item) },
            onAddGoal = { period, title -> openNewGoal(period, title) },
            onAssistant = { onOpenChatWithDraft(GoalFormat.chatDraftFormulateGoals("WEEK", english)) },
            onPrevWeekStory = {
                if (prevWeekReadyStoryId != null) {
                    // A ready previous-week story opens in the in-tab viewer.
                    updateNav { it.copy(viewingStoryId = prevWeekReadyStoryId) }
                } else {
                    // No ready story for the previous week: open the stories digest at the
                    // previous calendar week's start date.
                    onOpenStoriesPeriod("WEEK", GoalCalendar.previousCalendarWeek(currentDay).start)
                }
            },
        )
    }

    // A form counts as open only when both mode and id are set.
    val formOpen = nav.formMode != null && nav.formId != null

    // Detail sheet, shown only while no form is open.
    if (!formOpen && nav.detailGoalId != null) {
        // The raw editor list is searched, not the classified snapshot, so any stored goal id can
        // open.
        val detailEditor = rawGoals?.firstOrNull { it.id == nav.detailGoalId }
        val detailGoal = detailEditor?.let { personalEditorToGoalRecord(it) }
        // If the editor is missing or cannot be converted, no sheet is drawn, but detailGoalId
        // stays set until the effect above clears it.
        if (detailEditor != null && detailGoal != null) {
            // The second argument marks whether the goal's dates differ from its period's default
            // span for currentDay.
            val detailItem = GoalDisplayItem(
                detailGoal,
                GoalCalendar.isCustomDates(detailGoal.start, detailGoal.end, detailGoal.period, currentDay),
            )
            GoalDetailSheet(
                g = g,
                editor = detailEditor,
                record = detailGoal,
                currentDay = currentDay,
                carried = loaded?.carriedGoalIds?.contains(detailGoal.id) == true,
                carrying = detailGoal.id in carryingIds,
                english = english,
                localOnly = localOnly,
                palette = palette,
                actionError = sheetError,
                onDismiss = {
                    sheetError = null
                    updateNav { it.copy(detailGoalId = null) }
                },
                onEdit = { openCustomDates -> openEditGoal(detailEditor, openCustomDates) },
                onToggle = { toggleGoal(detailItem, fromSheet = true) },
                onCarryOver = { carryOverGoal(detailItem, fromSheet = true) },
                onDeleteOrRestore = { action -> deleteOrRestoreGoal(detailEditor, action) },
                onDiscuss = {
                    onOpenChatWithDraft(GoalFormat.chatDraftDiscussGoal(detailGoal, currentDay, english))
                },
                onResolved = { sheetError = null },
            )
        }
    }

    // Form sheet for a new goal (body kept in the navigation state) or an existing one.
    if (formOpen) {
        // formOpen guarantees both values are non-null here.
        val formMode = nav.formMode!!
        val formId = nav.formId!!
        // A "new" editor is rebuilt from the stored JSON on each composition, with 0L in both
        // numeric fields. An unknown mode yields null and shows the loading spinner.
        val formEditor = when (formMode) {
            "new" -> nav.formNewBody?.let { body -> PersonalEditor(formId, "goal", 0L, 0L, JSONObject(body)) }
            "existing" -> rawGoals?.firstOrNull { it.id == formId }
            else -> null
        }
        // The owner key binds a draft to one mode and id, for example "existing:42".
        val formEditorId = "$formMode:$formId"
        // For an existing goal this spinner shows until rawGoals loads.
        if (formEditor == null) {
            // The edited goal isn't loaded yet: show a spinner in place of the form.
            Box(
                modifier = Modifier.fillMaxSize().testTag("goals-editor-loading"),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.5.dp,
                )
            }
        } else {
            // A draft saved for another owner key is ignored, so one goal's unsaved edits never
            // appear in another goal's form.
            val draft = if (nav.formDraftOwner == formEditorId) nav.formDraftJson else null
            GoalFormSheet(
                g = g,
                mode = formMode,
                editor = formEditor,
                currentDay = currentDay,
                initialDraftJson = draft,
                initialOpenCustomDates = nav.formOpenCustomDates,
                onCustomDatesConsumed = { updateNav { it.copy(formOpenCustomDates = false) } },
                english = english,
                palette = palette,
                onDraftChange = { ownerKey, json ->
                    // A null draft clears the stored draft; otherwise it is bound to this
                    // editor's owner key.
                    updateNav {
                        // Clearing the draft also clears its owner, so no stale owner stays behind
                        // without JSON.
                        it.copy(
                            formDraftOwner = if (json == null) null else ownerKey,
                            formDraftJson = json,
                        )
                    }
                },
                onAssistant = { chosenPeriod ->
                    onOpenChatWithDraft(GoalFormat.chatDraftFormulateGoals(chosenPeriod, english))
                },
                onDismiss = { closeForm() },
                onSaved = { closeForm() },
            )
        }
    }

    // Story viewer opened from a story link; closing it returns to the tab.
    val viewingStoryId = nav.viewingStoryId
    // The viewer comes last in composition, so it draws over the list, sheet and form. Moving to
    // another story replaces the id in the nav state.
    if (viewingStoryId != null) {
        StoryViewer(
            graph = g,
            startStoryId = viewingStoryId,
            onClose = { updateNav { it.copy(viewingStoryId = null) } },
            onOpenStoryViewer = { nextId -> updateNav { it.copy(viewingStoryId = nextId) } },
        )
    }
}
