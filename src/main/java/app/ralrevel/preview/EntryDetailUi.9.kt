package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Пункты меню записи: сброс ручного времени, сброс ручного заголовка
// и скрытие/возврат записи в ленту.
@Composable
private fun ColumnScope.entryMenuContent(
    entry: DayEntry,
    scope: CoroutineScope,
    graph: PreviewGraph,
    onChanged: () -> Unit,
    showHidden: Boolean,
    onHasChanged: (DayEntry, Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    authorConflict: MutableState<String?>,
) {
    // Авторские правки возможны только у записи с core.
    val showActions = entry.core != null
    // This item needs both core and a corrected timing.
    if (showActions && entry.timing?.corrected == true) {
        DropdownMenuItem(
            text = { Text(tr("Сбросить время", "Reset the time")) },
            onClick = {
                menuOpen.value = false
                entryMenuMutate(
                    scope,
                    graph,
                    entry,
                    onChanged,
                    showHidden,
                    authorConflict,
                ) { it.value.copy(time = null) }
            },
            modifier = Modifier.testTag("author-reset-time"),
        )
    }
    val overridden = entry.core?.facts?.sourceTitle
    // This also requires a non-default title and a known source title.
    if (showActions && !entry.titleDefault && overridden != null && overridden != entry.title) {
        // Ручной заголовок отличается от заголовка источника.
        DropdownMenuItem(
            text = { Text(tr("Сбросить заголовок", "Reset the title")) },
            onClick = {
                menuOpen.value = false
                entryMenuMutate(
                    scope,
                    graph,
                    entry,
                    onChanged,
                    showHidden,
                    authorConflict,
                ) { it.value.copy(untitle = true, title = null) }
            },
            modifier = Modifier.testTag("author-reset-title"),
        )
    }
    // This item has no core check, so every entry can be hidden or returned; it sends the inverse
    // of userHidden.
    DropdownMenuItem(
        text = {
            Text(if (entry.userHidden) {
                tr("Вернуть в ленту", "Return to the feed")
            } else {
                tr("Удалить из ленты", "Remove from the feed")
            })
        },
        onClick = {
            menuOpen.value = false
            onHasChanged(entry, !entry.userHidden)
        },
        leadingIcon = {
            Icon(
                if (entry.userHidden) Icons.Outlined.RestoreFromTrash
                else Icons.Outlined.DeleteOutline,
                null, tint = MaterialTheme.colorScheme.error,
            )
        },
        modifier = Modifier.testTag("menu-visibility"),
    )
}

// Индекс строки комментария в LazyColumn карточки: ряды над комментариями,
// длинные тексты записи и развёрнутые длинные тексты предыдущих комментариев.
private fun commentIndex(
    entry: DayEntry,
    paraVer: Utf8Parts?,
    paraItems: Int,
    hasConflicts: Boolean,
    index: Int,
    expanded: Map<String, Boolean>,
): Int {
    // The count starts at 1 for one row above everything else. For example, with no conflicts, a
    // paraVer count of 3, no long texts and index 0, the result is 1 + 0 + (3 + 1) + 1 + 0 + 1 =
    // 7.
    var i = 1
    i += if (hasConflicts) 1 else 0
    // When paraVer is present, its part count plus one is used in place of paraItems. One more row
    // always follows.
    i += (paraVer?.let { it.count + 1 } ?: paraItems) + 1
    i += entry.core?.long?.size ?: 0
    // This counts the row before the first comment.
    i++
    for (c in entry.commentItems.take(index)) {
        i++
        val long = c.long
        // Only long comments expanded under their uuid add their part count; a collapsed one
        // counts as a single row.
        if (long != null && expanded[uuid(c.id)] == true) i += Utf8Parts(long.file, long.bytes).count
    }
    return i
}

// Авторские действия показываются у оригинала с core в статусе
// «conflict» или «retired».
fun authorActionsShown(e: DayEntry): Boolean =
    e.core != null && e.originalOf == null &&
        e.status in setOf("conflict", "retired")

// Поле комментария к записи; черновик, визит, версия и ошибка
// переживают пересоздание экрана.
@Composable
private fun CommentComposer(
    graph: PreviewGraph,
    entry: DayEntry,
    english: Boolean,
    onFocus: () -> Unit,
    onSaved: (String) -> Unit,
    onChanged: () -> Unit,
) {
    val uuid = uuid(entry.id)
    var draft by rememberSaveable(uuid, "comment-draft") { mutableStateOf("") }
    // Ключ визита: по нему находится исход сохранения этого поля.
    val visitId = rememberSaveable(uuid, "comment-visit") { UUID.randomUUID().toString() }
    // This goes up by one on every edit.
    var draftVersion by rememberSaveable(uuid, "comment-version") { mutableStateOf(0L) }
    var staleError by rememberSaveable(uuid, "comment-error") { mutableStateOf<String?>(null) }
    // The running flag is keyed by the entry uuid, while outcomes are keyed by visitId.
    val sending = uuid in CommentSaves.running
    val outcome = CommentSaves.outcomes[visitId]
    // Исход пришёл: при успехе гасим черновик, если он не менялся после
    // отправки; при ошибке показываем её, черновик остаётся.
    LaunchedEffect(outcome) {
        // A null outcome means nothing has arrived yet, so nothing changes.
        val now = outcome ?: return@LaunchedEffect
        // The outcome is removed so it is applied once; a later recomposition with the same
        // visitId finds nothing.
        CommentSaves.outcomes.remove(visitId)
        if (now.error != null) {
            staleError = actionError(now.error, english) +
                if (english) " · the draft is kept" else " · черновик сохранён"
        } else {
            // The draft is cleared only if its version still matches the one sent. Typing after
            // sending bumps draftVersion, so newer text survives.
            if (draftVersion == now.version) draft = ""
            staleError = null
            now.id?.let { onSaved(it) }
            onChanged()
        }
    }
    Surface(
        color = MaterialTheme.colorScheme.background,
        modifier = Modifier.fillMaxWidth(),
    ) {
        CommentComposer(
            graphInfo = graph.info.value,
            english = english,
            isActive = entry.status != "retired",
            draft = draft,
            staleError = staleError,
            sending = sending,
            selectedId = entry.id,
            sourceGuid = entry.originalOf ?: entry.id,
            uuid = uuid,
            visitId = visitId,
            draftVersion = draftVersion,
            onDraftChange = { draft = it; draftVersion++; staleError = null },
            onFocus = onFocus,
            containerColor = MaterialTheme.colorScheme.background,
        )
    }
}
