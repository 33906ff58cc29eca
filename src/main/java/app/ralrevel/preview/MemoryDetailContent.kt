/*
 * Renders the memory entry detail screen: a top bar whose back action is ignored while savingState
 * is true, one status message chosen by priority, an optional comparison block for choosing or
 * viewing versions, and a lazy list of the entry's source and links with their actions. All state
 * arrives as MutableState holders owned by the caller. The composable reads them for display and
 * writes them from click handlers: draftState for replacing or removing links, and sheetState,
 * pickState, linkEditState, menuState and archiveDialogState to change other UI. Saves go through
 * memoryDetailSave, which sets savingState while it runs. The useForm flag decides whether the
 * body and links shown come from the draft or from the saved editor.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Back is swallowed while a save is in flight, so the screen cannot be left halfway through one.
 * The top bar also receives the saving flag.
 */
private fun memoryDetailBack(onBack: () -> Unit, savingState: MutableState<Boolean>) {
    // savingState is read when the callback runs, not when it was created, so the lambda
    // remembered for the top bar still sees the current flag.
    if (!savingState.value) onBack()
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. Apart from remembered callbacks and one
 * remembered flag, everything shown comes from the passed holders, so recomposition follows their
 * changes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemoryDetailContent(
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
    isOwn: Boolean,
    listState: LazyListState,
    useForm: MutableState<Boolean>,
    draftState: MutableState<MemoryForm?>,
    store: MemoryStore,
    draftStoredState: MutableState<Boolean>,
    editorState: MutableState<MemoryEditor?>,
    comparisonState: MutableState<MemoryComparison?>,
    scope: CoroutineScope,
    memoryId: String,
    onSave: (String, JSONObject, JSONObject, String?, String?) -> Unit,
    refusalState: MutableState<MemoryRefusal?>,
    graph: PreviewGraph,
    viewState: MutableState<MemoryVersionView?>,
    onOpenLink: (String) -> Unit,
    linkEditState: MutableState<Boolean>,
    deleteDialogState: MutableState<Boolean>,
    archiveDialogState: MutableState<Boolean>,
    unreadableState: MutableState<Boolean>,
    titleState: MutableState<String>,
    menuState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
    pickState: MutableState<Boolean>,
) {
    // safeDrawingPadding and imePadding keep the content clear of the system bars and the
    // keyboard.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back lambda is remembered by onBack only. That is enough because memoryDetailBack
        // reads the saving flag at click time.
        ScreenTopBar(
            tr("База знаний", "Knowledge base"),
            remember(onBack) { { memoryDetailBack(onBack, savingState) } },
            savingState.value,
            "memory-detail-back",
        )
        // weight(1f) makes this column fill the height below the top bar. The LazyColumn inside
        // then takes whatever is left after the messages and the comparison block.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only one message is shown, in this priority: unreadable, then a save refusal, then
            // an editor status of conflict, retired or blocked.
            val moderatorError = if (unreadableState.value) {
                memoryUnreadable(isOwn)
            } else if (refusalState.value != null) {
                // Only the refusal's code and the draft-stored flag feed memorySaveFailure, and
                // only the message field of its result is shown.
                memorySaveFailure(refusalState.value?.code, isOwn, draftStoredState.value).message
            } else if (editorState.value?.status in setOf("conflict", "retired", "blocked")) {
                // With a null editor the status is null, and null is not in the set, so a missing
                // editor shows no notice from this branch.
                memoryConflictNotice(draftStoredState.value, isOwn)
            } else {
                null
            }
            // The two error lines use different tags, "memory-error" and
            // "memory-draft-not-stored", so each can be found on its own.
            moderatorError?.let { MemoryErrorLine(it, "memory-error") }
            // This line is separate from the message above and can appear together with it.
            if (!draftStoredState.value) {
                MemoryErrorLine(memoryDraftNotStored(isOwn), "memory-draft-not-stored")
            }
            // The block is shown only while comparisonState holds a value. memoryDetailSave clears
            // it after a successful save and fills it when a failure calls for a comparison.
            comparisonState.value?.let { comparison ->
                Text("Запись изменилась", style = MaterialTheme.typography.titleMedium)
                // Passing true as the last argument selects the confirmed path, where the expected
                // base comes from the comparison's local copy and not from the form. The title is
                // read from titleState when clicked, not when composed.
                TextButton(
                    enabled = !savingState.value,
                    onClick = remember(draftState, editorState, comparisonState, scope, store, memoryId, onSave, useForm, draftStoredState, refusalState, graph, isOwn, viewState) {
                        { val title = titleState.value; memoryDetailSave(scope, savingState, draftState, editorState, comparisonState, titleState, graph, isOwn, store, memoryId, onSave, useForm, draftStoredState, refusalState, viewState, title, true) }
                    },
                ) { Text(tr("Выбрать черновик", "Choose my draft")) }
                // Each view button replaces viewState with a labelled snapshot. The "remote" and
                // "local" views show the comparison's copies unchanged.
                TextButton(
                    modifier = Modifier.testTag("memory-view-remote"),
                    onClick = remember(viewState, comparison) { { val view = MemoryVersionView("На сервере", "remote", comparison.remote); viewState.value = view } },
                ) { Text(tr("Просмотр", "View")) }
                TextButton(
                    modifier = Modifier.testTag("memory-view-local"),
                    onClick = remember(viewState, comparison) { { val view = MemoryVersionView("Локальная версия", "local", comparison.local); viewState.value = view } },
                ) { Text(tr("Просмотр", "View")) }
                // The draft snapshot takes the unchanged fields from the draft's expected version
                // and the body and links from the draft itself. If the draft is null, the click
                // does nothing.
                TextButton(
                    modifier = Modifier.testTag("memory-view-draft"),
                    onClick = remember(draftState, viewState) { { draftState.value?.let { draft -> viewState.value = MemoryVersionView("Ваш черновик", "draft", draft.expected.copy(body = draft.body, links = draft.links)) } } },
                ) { Text(tr("Просмотр", "View")) }
            }
            // Both the draft and the editor must be present. If either is null, the `?:` branch
            // below shows "Reading…" instead.
            draftState.value?.let { form ->
                editorState.value?.let { editor ->
                    val body = if (useForm.value) form.body else editor.body
                    // Links follow the same switch as the body: the draft's values when useForm is
                    // true, the saved editor's otherwise.
                    val links = if (useForm.value) form.links else editor.links
                    // memoryActions uses the form flag and the deleted flag to decide which of
                    // add, attach, update, updateTarget, delete and save the buttons below enable.
                    val actions = memoryActions(useForm.value, editor.deleted)
                    // Archiving the draft is offered only for a deleted entry whose draft still
                    // differs from it. The result is recomputed only when the form or editor
                    // object changes.
                    val canArchiveDraft = remember(form, editor) { editor.deleted && memoryDraftDiffers(editor, form) }
                    // Indexes are taken before any filtering, so `index` is the position in the
                    // `links` array. Replace and unlink rely on that.
                    val items = links.getJSONArray("links").objects().withIndex().toList()
                    // Either a source key or a source target is enough to count as having a
                    // source.
                    val hasSource = !body.isNull("sourceKey") || !body.isNull("sourceTarget")
                    // Any `sourceStatus` other than "user" or "assistant" falls into the
                    // unconfirmed label.
                    val sourceLabel = if (body.getString("sourceStatus") == "user") { "Ваша цитата из дневника" } else if (body.getString("sourceStatus") == "assistant") { "Основание из ответа помощника" } else { "Обоснование · источник не подтверждён" }
                    // listState belongs to the caller, so the scroll position is kept across
                    // recompositions of this composable.
                    LazyColumn(
                        modifier = Modifier.weight(1f).testTag("memory-detail"),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The store notice is always the first item, whether or not the draft was
                        // stored.
                        item { MemoryDraftStoreNotice(draftStoredState.value, isOwn) }
                        // The card appears exactly once: here when the menu is closed, or at the
                        // end of the list when it is open.
                        if (!menuState.value) {
                            item { MemoryCard(form, draftState, store, draftStoredState, editorState, comparisonState, scope, memoryId, onSave, refusalState, graph, viewState, savingState, titleState) }
                        }
                        item { Text(tr("Источник", "Source"), style = MaterialTheme.typography.titleMedium) }
                        // The offsets are shown as raw milliseconds, e.g. "1500–4200".
                        if (hasSource) { item { SummaryLine(sourceLabel, "${body.getLong("sourceStartOffsetMillis")}–${body.getLong("sourceEndOffsetMillis")}") } }
                        else { item { SourceRequirementNotice(SourceStatus.fromWire(body.getString("sourceStatus")), isOwn) } }
                        item { Text(tr("Ссылки", "Links"), style = MaterialTheme.typography.titleMedium) }
                        // An empty array gives one placeholder item instead of cards. Each card is
                        // keyed by the link's JSON text, so any change to a link's content gives
                        // it a new key.
                        if (items.isEmpty()) item { Text(tr("Ссылок нет.", "No links.")) }
                        else items(items, key = { it.value.toString() }) { item ->
                            val index = item.index; val link = item.value
                            Card {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // A blank display title falls back to the target.
                                    SummaryLine(memoryLinkLabel(link.getString("type")), link.getString("displayTitle").ifBlank { link.getString("target") })
                                    // Blank aliases are dropped. If none remain, the line is
                                    // omitted.
                                    link.getJSONArray("aliases").strings.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { SummaryLine(tr("Имена", "Names"), it.joinToString(" · ")) }
                                    // Any status other than "valid" reads as "Being checked". Only
                                    // a valid link is then split into Deleted or Active by
                                    // targetDeleted.
                                    SummaryLine(
                                        tr("Связь с текущей записью", "Link to the current entry"),
                                        if (link.getString("status") != "valid") tr("Проверяется", "Being checked") else if (link.getBoolean("targetDeleted")) tr("Удалено", "Deleted") else tr("Активно", "Active"),
                                    )
                                    // This line appears whenever targetDeleted is true. That
                                    // includes a link whose status line above says "Being
                                    // checked".
                                    if (link.getBoolean("targetDeleted")) {
                                        SummaryLine(tr("Текущее состояние ссылки", "Current link status"), tr("Цель удалена. Отвяжите, восстановите или замените ссылку.", "The target is deleted. Unlink, restore, or replace the link."))
                                    }
                                    // Without the form there are no link actions. Only a label is
                                    // shown.
                                    if (!useForm.value) {
                                        Text(tr("Исходный идентификатор недоступен для просмотра без ожидаемой версии.", "The source ID is unavailable for viewing without its expected version."))
                                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // In the label, a blank targetKind is replaced by
                                            // "none".
                                            TextButton(
                                                modifier = Modifier.widthIn(min = 96.dp),
                                                enabled = true,
                                                onClick = { Unit },
                                            ) { Text(memoryEntryLabel(link.getString("type"), link.getString("targetKind").ifBlank { "none" })) }
                                        }
                                    } else {
                                        // In this branch `useForm` is true, so `links` and `index`
                                        // come from the draft. The edit and unlink calls below act
                                        // on the same array.
                                        val target = link.getString("targetKey")
                                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Open is enabled only when the link is enabled and
                                            // has a non-blank target key. memoryLinkAction builds
                                            // the handler from that key, the fixed arguments
                                            // "resolved" and an empty string, and onOpenLink.
                                            TextButton(
                                                modifier = Modifier.widthIn(min = 96.dp),
                                                enabled = link.getBoolean("enabled") && target.isNotBlank(),
                                                onClick = memoryLinkAction(target, "resolved", "", onOpenLink),
                                            ) { Text(tr("Открыть", "Open")) }
                                            // Before memoryFormReplaceLink writes the link back at
                                            // the same index, its relationLabel is set to its
                                            // type, so the draft then carries that label. If the
                                            // draft is null when clicked, nothing happens.
                                            TextButton(
                                                modifier = Modifier.widthIn(min = 96.dp),
                                                enabled = actions.update,
                                                onClick = remember(draftState, index, link) { { draftState.value?.let { editingForm -> draftState.value = memoryFormReplaceLink(editingForm, index, link.apply { put("relationLabel", link.getString("type")) }) } } },
                                            ) { Text(tr("Изменить", "Edit")) }
                                            // This only opens the link editor, and only while the
                                            // draft has fewer than DIARY_MEMORY_MAX_LINKS links.
                                            // At the limit a click does nothing even though the
                                            // button is enabled.
                                            TextButton(
                                                modifier = Modifier.widthIn(min = 112.dp),
                                                enabled = actions.updateTarget && target.isNotBlank(),
                                                onClick = remember(draftState, index, linkEditState) { { val f = draftState.value; if (f != null && f.links.getJSONArray("links").length() < DIARY_MEMORY_MAX_LINKS) linkEditState.value = true } },
                                            ) { Text(tr("Другая цель", "Other target")) }
                                            // memoryFormDeleteLink removes the entry at the
                                            // captured position. Because index is among the
                                            // remember keys, the handler is rebuilt when positions
                                            // shift.
                                            TextButton(
                                                modifier = Modifier.widthIn(min = 96.dp),
                                                enabled = actions.delete,
                                                onClick = remember(draftState, index) { { val f = draftState.value; if (f != null) draftState.value = memoryFormDeleteLink(f, index) } },
                                            ) { Text(tr("Отвязать", "Unlink")) }
                                        }
                                        Text(
                                            text = memoryLinkRoleLabel(link.getString("roleComparedToSource")),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        // A blank relationLabel falls back to the link type, the
                                        // same value the Edit action stores.
                                        Text(
                                            text = memoryRelationLabel(link.getString("relationLabel").ifBlank { link.getString("type") }),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                        // The action row is one list item after the links, so it scrolls with the
                        // content and is not pinned.
                        item {
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Add link needs the draft mode, the add action and room below
                                // DIARY_MEMORY_MAX_LINKS. The click itself only opens the sheet.
                                TextButton(
                                    modifier = Modifier.widthIn(min = 128.dp),
                                    enabled = actions.add && useForm.value && links.getJSONArray("links").length() < DIARY_MEMORY_MAX_LINKS,
                                    onClick = { sheetState.value = true },
                                ) { Text(tr("Добавить ссылку", "Add link")) }
                                // Attach differs from Add link by also setting pickState before
                                // opening the sheet. With no draft the click does nothing.
                                TextButton(
                                    modifier = Modifier.widthIn(min = 136.dp),
                                    enabled = actions.attach && useForm.value,
                                    onClick = {
                                        if (draftState.value != null) { pickState.value = true; sheetState.value = true }
                                    },
                                ) { Text(tr("Вложить запись", "Attach")) }
                                // When canArchiveDraft is true, the button opens the archive
                                // dialog and is gated only by actions.delete. Otherwise it saves
                                // with false as the last argument, the unconfirmed path, and is
                                // disabled while a save runs. memoryActionLabel picks the label
                                // from the same flag.
                                TextButton(
                                    modifier = Modifier.testTag("memory-save").widthIn(min = 96.dp),
                                    enabled = if (canArchiveDraft) actions.delete else actions.save && !savingState.value,
                                    onClick = remember(canArchiveDraft, archiveDialogState, draftState, editorState, comparisonState, scope, store, memoryId, onSave, useForm, draftStoredState, refusalState, graph, isOwn, viewState) { { if (canArchiveDraft) archiveDialogState.value = true else { val title = titleState.value; memoryDetailSave(scope, savingState, draftState, editorState, comparisonState, titleState, graph, isOwn, store, memoryId, onSave, useForm, draftStoredState, refusalState, viewState, title, false) } } },
                                ) { Text(memoryActionLabel(canArchiveDraft)) }
                                // Toggling the menu moves the MemoryCard between the top and the
                                // bottom of the list.
                                TextButton(
                                    modifier = Modifier.testTag("memory-menu"),
                                    onClick = { menuState.value = !menuState.value },
                                ) { Text(tr("Ещё действия", "More actions")) }
                            }
                        }
                        if (menuState.value) {
                            item { MemoryCard(form, draftState, store, draftStoredState, editorState, comparisonState, scope, memoryId, onSave, refusalState, graph, viewState, savingState, titleState) }
                        }
                    }
                }
            } ?: run { Text(tr("Чтение…", "Reading…")) }
        }
    }
}
