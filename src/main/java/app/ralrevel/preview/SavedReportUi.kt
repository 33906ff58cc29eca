/*
 * Shows a saved story full-screen, one slide per pager page. The story document is loaded off the
 * main thread and reloaded whenever the store's changes value emits. Its clarification view is
 * loaded after it. The pager starts on the slide saved for this story and saves each settled slide
 * through StoryPosition. The buttons only set local state (contents, panel, editing, entry,
 * exact), and that state opens the menus and dialogs composed after the main dialog. Moving to
 * another story or to an earlier version goes through onOpenStoryViewer.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val labels = SavedReportUiLabels

/** A saved story: its slides one at a time, with contents, sources, versions and clarifications. */
@Composable
fun StoryViewer(graph: PreviewGraph, startStoryId: String, onClose: () -> Unit, onOpenStoryViewer: (String) -> Unit) {
    val en = english()
    val id = startStoryId
    val changes by graph.store.changes.collectAsState()
    // Keyed on the story id, so opening a different story clears the loaded report, the failure
    // flag and the clarification view.
    var report by remember(id) { mutableStateOf<JSONObject?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    var view by remember(id) { mutableStateOf<StoryClarifications?>(null) }
    // Runs again for each new changes value, so the open story is reloaded after any store change.
    LaunchedEffect(id, changes) {
        try {
            val full = withContext(Dispatchers.IO) { StoryFullLoader(graph, id).load() }
            val doc = full.getJSONObject("document")
            // Adding an empty clarifications array before report is set means every document the
            // screen reads has that key.
            if (!doc.has("clarifications")) doc.put("clarifications", org.json.JSONArray())
            // Report is published before the clarifications load, so slides can show while view is
            // still null.
            report = full
            view = withContext(Dispatchers.IO) { loadStoryClarifications(graph.store, id, doc.getJSONArray("slides").objects(), doc) }
        } catch (e: CancellationException) {
            // On the JVM, kotlinx's CancellationException is this same class, so coroutine
            // cancellation is rethrown rather than marked as a failure.
            throw e
        } catch (e: Exception) {
            // A failed reload keeps any earlier report, and the "not available" text appears only
            // while no document has loaded.
            failed = true
        }
    }
    val doc = report?.optJSONObject("document")
    val slides = doc?.optJSONArray("slides")?.objects().orEmpty()
    val context = LocalContext.current
    val position = remember(context) { StoryPosition(context) }
    // Defaults to slide 0 when nothing is saved for this id.
    val savedSlide = remember(id) { mutableIntStateOf(position.read(id, 0)) }
    // The page count follows slides.size, which is 0 until the document loads.
    val pager = rememberPagerState(savedSlide.intValue) { slides.size }
    val scope = rememberCoroutineScope()
    val contents = remember(id) { mutableStateOf(false) }
    var panel by remember(id) { mutableStateOf<String?>(null) }
    var exact by remember { mutableStateOf<Pair<String, String>?>(null) }
    var editing by remember(id) { mutableStateOf<JSONObject?>(null) }
    var entry by remember(id) { mutableStateOf<String?>(null) }
    // The settled slide is remembered, so the story opens where it was left.
    LaunchedEffect(id, slides.size) {
        snapshotFlow { pager.settledPage }.collect { StorySlideSaver(slides, pager, savedSlide, position, id).save() }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().testTag("story-viewer")) {
                PageBackTitle(doc?.optString("title") ?: tr("История", "Story"), onClose, testTag = "story-back")
                if (doc == null) {
                    Text(if (failed) tr("История недоступна в этой копии", "The story is not available in this copy") else tr("Чтение истории…", "Reading the story…"))
                    // Ends the column early, so buttons and pager are composed only once a
                    // document exists.
                    return@Column
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton({ contents.value = true }, Modifier.testTag("story-contents"), content = labels.`lambda$565376965`)
                    TextButton({ panel = "sources" }, Modifier.testTag("story-sources"), content = labels.`lambda$_903208530`)
                    TextButton({ panel = "versions" }, Modifier.testTag("story-versions"), content = labels.`lambda$_1929796467`)
                    TextButton({ panel = "prior" }, Modifier.testTag("story-prior"), content = labels.`lambda$1338582892`)
                }
                HorizontalPager(pager, Modifier.weight(1f).testTag("story-pager")) { page ->
                    val slide = slides[page]
                    // Each slide's accent comes from its id and the current dark setting.
                    val accent = storyColors(slide.getString("id"), LocalDayDark.current).accent
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { Text("${page + 1}/${slides.size}", Modifier.testTag("story-slide-number")) }
                        item { StoryValue(slide.getString("title"), slide.getString("text"), "story-slide-$page") { exact = it } }
                        // Only slides that carry both kind and data get the saved-story items, and
                        // the data is canonicalized first.
                        if (slide.has("kind") && slide.has("data")) savedStoryItems(slide.getString("kind"), ReportJson.canonical(slide.get("data")), accent, { exact = it }, { entry = it })
                        // A slide is editable only when its id is in view's editable set, so
                        // nothing is editable until view loads.
                        clarificationItems(slide, doc, view, slide.getString("id") in view?.editable.orEmpty(), en, id,
                            { editing = slide }, { exact = it }, onOpenStoryViewer)
                        // The extra labelled item appears only on the first slide.
                        if (page == 0) item(content = labels.`lambda$828668541`)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Jumps run in the composition's coroutine scope. The button is disabled on
                    // the first slide, so the target is never -1.
                    TextButton({ scope.launch { StoryPagerJump(pager, pager.currentPage - 1)() } }, Modifier.testTag("story-previous"),
                        enabled = pager.currentPage > 0, content = labels.`lambda$_1476140186`)
                    // optString yields an empty string or the text "null" when there is no earlier
                    // version, and both hide the button.
                    report?.optString("previousTarget")?.takeIf { it.isNotEmpty() && it != "null" }?.let { previous ->
                        TextButton({ onOpenStoryViewer(previous) }, Modifier.testTag("story-previous-version"), content = labels.`lambda$321018606`)
                    }
                    // Disabled on the last slide. With no slides, 0 < -1 is false, so the button
                    // is disabled.
                    TextButton({ scope.launch { StoryPagerJump(pager, pager.currentPage + 1)() } }, Modifier.testTag("story-next"),
                        enabled = pager.currentPage < slides.size - 1, content = labels.`lambda$_1217132977`)
                }
            }
        }
    }
    // Picking an entry closes the menu first and then jumps to that slide index.
    if (contents.value) StoryMenu(tr("Содержание", "Contents"), { contents.value = false }) {
        itemsIndexed(slides) { index, story ->
            TextButton({ contents.value = false; scope.launch { StoryPagerJump(pager, index)() } }, Modifier.testTag("story-contents-$index")) {
                Text("${index + 1}. " + story.getString("title"))
            }
        }
    }
    when (panel) {
        "sources" -> StoryMenu(tr("Основания", "Sources"), { panel = null }) {
            item(content = labels.`lambda$_1456029670`)
            itemsIndexed(doc?.optJSONArray("sources")?.objects().orEmpty()) { index, source ->
                Column(Modifier.testTag("story-source-$index")) {
                    Text(source.optString("day") + " · " + source.optString("kind"))
                    TextButton({ entry = source.getString("target") }, Modifier.testTag("story-source-open-$index"), content = labels.`lambda$_903684944`)
                }
            }
        }
        "versions" -> {
            // Keyed on doc, so versions start as an empty list and reload for each newly loaded
            // document.
            val versions by androidx.compose.runtime.produceState(emptyList<StoryHeader>(), doc) {
                value = doc?.let { withContext(Dispatchers.IO) { StoryVersionsLoader(graph, it).load() } }.orEmpty()
            }
            // Rebuilt only when the versions list changes. Choosing a version closes the panel
            // before opening that story.
            val rows = remember(versions) { StoryVersionItemContent(versions, { panel = null; onOpenStoryViewer(it) }, id) }
            StoryMenu(tr("Версии", "Versions"), { panel = null }) { items(versions.size) { rows(this, it) } }
        }
        "prior" -> doc?.let { PriorClarifications(view, it, en, id, { panel = null }, { exact = it }, onOpenStoryViewer) }
    }
    editing?.let { slide ->
        val scopeName = view?.scope ?: graph.store.datasetScope()
        ClarificationEditor(graph, ClarificationTarget(scopeName, id, slide.getString("id"), slide.getString("title"), slide.getString("text")),
            null, en) { editing = null }
    }
    entry?.let { StoryEntryViewer(graph, it) { entry = null } }
    // The pair is title then text, and dismissing clears it.
    exact?.let { (title, text) -> ExactTextDialog(title, text, onDismiss = { exact = null }) }
}
