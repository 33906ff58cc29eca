/*
 * Builds a Compose review screen from a PreviewGraph of blocks, an access snapshot, timeline edges
 * and a sample flag. It derives light or dark colours and applies them to the window. Most screen
 * state is keyed on the block list, so a new list resets it. Effects load memories and observed
 * facts, ask a remote language server to link the previous block to the newest one, and refresh
 * facts when the window gains focus. analyze() seeds a demo journal and runs the note analysis;
 * replaceAnalysis mirrors each result into AssistantStore, and a journal change reloads the
 * analysis from that store.
 */
package app.ralrevel.preview

import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import java.time.LocalDate
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * While a form is set, analyze() returns early and the analysis action is disabled.
 */
private data class ReviewForm(val title: String, val summary: String, val place: String)

/**
 * Plain class rather than data class, so two instances are equal only when they are the same
 * object.
 */
private class ReviewEditor(
    val score: Float,
    val body: String,
    val mind: Int,
    val focus: Int,
    val title: String,
    val summary: String,
    val tag: String,
    val place: String,
    val pinned: Boolean,
    val note: String,
    val measured: Boolean,
    val remote: Long?,
    val user: Long,
    val steps: Long,
    val hr: Float,
    val agent: Long,
    val sync: Long,
    val error: String,
    val viewId: Long?,
)

/**
 * sample gates nearly every effect in ReviewScreen; when it is false, memories, analysis and form
 * state are cleared.
 */
private class PreviewGraph(
    val blocks: List<ReviewBlock>,
    val access: ReviewAccessSnapshot?,
    val edges: List<TimelineEdge>,
    val sample: Boolean,
)

/**
 * SideEffect runs after each successful composition, so the window colour and the status and
 * navigation bar icon style always follow the latest settings.
 */
@Composable
private fun reviewStatusBar(settings: ReviewSettings) {
    val system = LocalSystemColors.current
    SideEffect {
        val window = system.window
        window.statusBarColor = settings.statusBar.toArgb()
        WindowCompat.getInsetsController(window, system.view).apply {
            isAppearanceLightStatusBars = settings.light
            isAppearanceLightNavigationBars = settings.light
        }
    }
}

@Composable
private fun reviewSettings(): ReviewSettings {
    val background = if (isSystemInDarkTheme()) Color(0xFF08080A) else Color(0xFFF6F6F3)
    // A luminance above 0.5 counts as a light background, which then gets black main text and a
    // white panel.
    val light = background.luminance() > 0.5f
    return ReviewSettings(
        statusBar = background,
        light = light,
        main = if (light) Color.Black else Color.White,
        muted = if (light) Color(0xFF666666) else Color(0xFFB9B9BB),
        panel = if (light) Color.White else Color(0xFF151517),
        line = if (light) Color(0xFFE2E2DD) else Color(0xFF2B2B2E),
    )
}

/**
 * date and sample together choose the stored journal; the other inputs shown here are the graph,
 * the back and close callbacks, and the callbacks passed in from the caller.
 */
@Composable
private fun ReviewScreen(
    graph: PreviewGraph,
    date: LocalDate,
    onBack: () -> Unit,
    onOpen: (RalreVelSession, Long?, Long?) -> Unit,
    onSave: (RalreVelSession, Long?) -> Unit,
    onClose: () -> Unit,
    overnight: Boolean = false,
) {
    val settings = reviewSettings()
    reviewStatusBar(settings)
    val repository = LocalContext.current.ralreVelRepository()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val sample = graph.sample
    val blocks = graph.blocks
    val access = graph.access
    val edges = graph.edges
    // Starts at the newest block's id, or null for an empty list.
    val draft = remember(blocks) { mutableStateOf<Long?>(blocks.lastOrNull()?.id) }
    // Latest earlier block linked to the newest one, else the latest earlier block.
    val previousId = remember(blocks, edges) {
        blocks.dropLast(1).filter { old -> edges.any { edge -> edge.fromBlockId == old.id && edge.toBlockId == blocks.last().id } }.maxByOrNull { it.end }?.id ?: blocks.dropLast(1).maxByOrNull { it.end }?.id
    }
    // Every remember keyed on blocks resets to its initial value when a different block list
    // arrives; selectedText has no key and survives that.
    val present = remember(blocks) { mutableStateOf(false) }
    val editId = remember(blocks) { mutableStateOf<Long?>(null) }
    val form = remember(blocks) { mutableStateOf<ReviewForm?>(null) }
    val enabled = remember(blocks) { mutableStateOf(false) }
    val saving = remember(blocks) { mutableStateOf(false) }
    val analysis = remember(blocks) { mutableStateOf<ReviewAnalysis>(ReviewAnalysis.None) }
    val failure = remember(blocks) { mutableStateOf("") }
    val feedback = remember(blocks) { mutableStateOf<FeedbackLocal?>(null) }
    val selectedText = remember { mutableStateOf("") }
    var localMemories by remember(blocks) { mutableStateOf<List<MemoryHeader>>(emptyList()) }
    var factsRemote by remember(blocks) { mutableStateOf<String?>(null) }
    var factsReady by remember(blocks) { mutableStateOf(false) }
    val journal = remember(sample, date) { mutableStateOf(storedJournal(sample, date)) }
    // draft.value is read but is not a key, so a change to draft alone does not rebuild the
    // editor.
    val editor = remember(blocks, access, journal.value, editId.value, previousId) {
        reviewEditor(sample, blocks, access, journal.value, editId.value, draft.value, previousId)
    }
    var targets = remember(blocks, access, previousId) { reviewTargets(sample, blocks, access, previousId) }
    LaunchedEffect(enabled.value) {
        // Restores the stored snapshot once analysis is switched on, but only when there is no
        // failure and no mind result yet.
        if (enabled.value && sample && failure.value.isBlank() && analysis.value.mind == null) {
            analysis.value = AssistantStore.snapshot()
        }
    }
    // Reruns whenever the note or the inputs change; outside sample mode it clears state instead
    // of loading.
    LaunchedEffect(sample, blocks, access, editor.note) {
        if (!sample) {
            localMemories = emptyList()
            present.value = false
            saving.value = false
            analysis.value = ReviewAnalysis.None
            failure.value = ""
            enabled.value = false
            form.value = null
        } else {
            enabled.value = isDemoAnalysisEnabled
            present.value = AssistantStore.valid(editor.note)
            analysis.value = AssistantStore.snapshot()
            // Gathers the note plus each target's preview title and derived title and description,
            // drops blanks and duplicates; for example, a note "A" and target titles "A" and "B"
            // give ["A", "B"].
            val reviewTexts = mutableListOf(editor.note).apply {
                targets.forEach { target ->
                    add(target.preview.title)
                    target.derived?.let { block ->
                        add(block.title)
                        add(block.description)
                    }
                }
            }.filter { it.isNotBlank() }.distinct()
            LocalPath.factsChanged()
            // Memories from all texts are deduplicated by path and capped at four.
            localMemories = reviewTexts.flatMap { text -> LocalPath.reviewMemories(text) }.distinctBy { it.path }.take(4)
            // The summary uses only the first text, which is the note whenever the note is not
            // blank.
            factsRemote = reviewTexts.firstOrNull()?.let { text -> LocalPath.observedSummary(text) }
        }
    }
    val flow = LocalSystemColors.current.view
    // A Compose key changing re-registers the focus listener. Removal reads the observer again
    // because the view may hold a new one by then. Both steps check isAlive, since a dead
    // ViewTreeObserver throws when it is used.
    DisposableEffect(sample, listState, flow) {
        val refresh: (Boolean) -> Unit = { focused ->
            if (shouldRefreshForFocus(focused, sample)) {
                val facts = LocalPath.initialized()
                ReviewChainCache.fixIfNeeded(blocks, facts)
                factsReady = true
                factsRemote = LocalPath.observedSummary()
            }
        }
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { refresh(it) }
        val owner = flow.viewTreeObserver
        if (owner.isAlive) owner.addOnWindowFocusChangeListener(listener)
        onDispose {
            val current = flow.viewTreeObserver
            if (current.isAlive) current.removeOnWindowFocusChangeListener(listener)
        }
    }
    // Keeps screen state and AssistantStore in step; both effects and analyze() write results
    // through here.
    fun replaceAnalysis(value: ReviewAnalysis) {
        analysis.value = value
        AssistantStore.store(value)
    }
    LaunchedEffect(enabled.value, sample, blocks, access, edges, previousId, analysis.value.mind, analysis.value.error, failure.value) {
        // Keying on mind, error and failure restarts the link request after analyze() clears mind.
        // The guard stops it once any of them is set.
        if (!sample || !enabled.value || previousId == null || failure.value.isNotBlank() || analysis.value.mind != null || analysis.value.error.isNotBlank()) return@LaunchedEffect
        val past = blocks.firstOrNull { it.id == previousId } ?: return@LaunchedEffect
        val now = blocks.lastOrNull() ?: return@LaunchedEffect
        val observation = PastLinkObservation(
            past = Quaruple(past.start, past.end, past.title, past.mind.value?.title.orEmpty()),
            present = Quaruple(now.start, now.end, now.title, now.mind.value?.title.orEmpty()),
            model = RemoteLanguageConfig().chatModel(),
            gap = (now.start - past.end).coerceAtLeast(0L) / 60_000L,
            pastUstacks = reviewRels(sample, access, listOf(past.id), edges),
            presentUstacks = reviewRels(sample, access, listOf(now.id), edges),
            rels = wikiRelationIds(sample, listOf(past.id, now.id), edges),
            place = (nullable(now.source, "placeName") ?: access?.samples?.firstOrNull()?.placeName).orEmpty(),
        )
        // Shows the cached link with a loading flag before the remote call returns.
        replaceAnalysis(analysis.value.copy(pastLink = AssistantStore.cachedPast(observation), linkError = "", pastLinkLoading = true))
        val next = runCatching { RemoteLanguageServer().pastLink(observation) }
        // Throws if the effect was restarted or left during the call, so an outdated result is
        // never written.
        ensureActive()
        if (!sample) return@LaunchedEffect
        replaceAnalysis(analysis.value.copy(
            pastLink = next.getOrElse { analysis.value.pastLink }.takeIf { it.valid && !it.cached },
            linkError = next.exceptionOrNull()?.message.orEmpty(),
            pastLinkLoading = false
        ))
    }
    fun analyze() {
        if (editor.note.isBlank() || form.value != null) return
        // Any codename other than "REL" records the failure text and sends no request.
        if (android.os.Build.VERSION.CODENAME != "REL") {
            failure.value = "터미널에 android-dev-ext 연결과 LLM 서버 가동이 필요합니다"
            return
        }
        // Enabling also sets isDemoAnalysisEnabled, which the load effect reads back in sample
        // mode.
        if (!enabled.value) {
            enabled.value = true
            isDemoAnalysisEnabled = true
        }
        scope.launch {
            saving.value = true
            failure.value = ""
            // Clearing mind makes the past-link effect eligible to run again.
            analysis.value = AssistantStore.snapshot().copy(mind = null, memory = null)
            // Analysis runs only after the demo journal seeds successfully; a seeding failure goes
            // to failure instead.
            runCatching { repository.seedDemo(blocks) }.onSuccess { snapshot ->
                    val nextAnalysis = runCatching { RemoteLanguageServer().analyze(editor.note, analyzeConfig()) }
                if (!sample) return@onSuccess
                        nextAnalysis.onSuccess { result ->
                            val nextAnalysis = if (result.valid) AssistantStore.store(analysis.value.copy(mind = result, memory = null)) else analysis.value
                            if (!sample) return@onSuccess
                            replaceAnalysis(nextAnalysis)
                            if (!result.valid) failure.value = result.error
                            if (result.valid) {
                                // Replacing the journal triggers the reset effect below, which
                                // reloads analysis from AssistantStore.
                                journal.value = repository.storedDemoJournal(snapshot)
                            }
                        }.onFailure {
                            if (sample) failure.value = it.message ?: "AI 분석에 실패했습니다"
                        }
            }.onFailure { failure.value = it.message ?: "데모 저널을 만들지 못했습니다" }
            saving.value = false
        }
    }
    // Also runs on first composition, so the initial state always comes from AssistantStore.
    LaunchedEffect(journal.value) {
        form.value = null
        present.value = AssistantStore.valid(editor.note)
        analysis.value = AssistantStore.snapshot()
        failure.value = ""
    }
    Column(Modifier.fillMaxSize().background(settings.panel)) {
        ReviewObservedCard(graph, blocks, access, sample, factsRemote, factsReady, previousId)
        LazyColumn(state = listState) {
            item {
                ReviewAnalysisBlock(
                    graph,
                    analysis.value,
                    nullable(editor.body, "draft")?.trim(),
                    enabled.value,
                    feedback.value,
                    !saving.value && form.value == null && AssistantStore.valid(nullable(editor.body, "draft") ?: ""),
                    { analyze() },
                    { selectedText.value = it },
                )
            }
        }
        // Tapping a block scrolls the lazy list to that index inside the screen's coroutine scope.
        ReviewBlockList(blocks, edges, previousId) { index ->
            scope.launch { listState.animateScrollToItem(index) }
        }
        ReviewUtilityBar(onClose, sample, onBack)
    }
}
