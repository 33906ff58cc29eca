/*
 * Lets the user report an assistant answer: a status line and overflow menu sit under the answer,
 * and a bottom sheet collects a reason and an optional comment. The sheet first loads a snapshot
 * of the answer on the IO dispatcher. It then reloads the stored report each time the feedback
 * store signals a change, and hands submission to saveFeedback. draftId links the sheet to one
 * stored report. Statuses "sending", "unknown" and "error" lock the form to the stored reason and
 * comment, so Send becomes Retry. The sheet closes itself once the stored status becomes
 * "received".
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps a reason id to its English or Russian label; any id besides "dangerous" and "offensive"
 * falls through to "Other".
 */
private fun reasonTitle(id: String, en: Boolean): String = when (id) {
    "dangerous" -> if (en) "Dangerous advice" else "Опасный совет"
    "offensive" -> if (en) "Offensive content" else "Оскорбительный контент"
    else -> if (en) "Other" else "Другое"
}

/** The one plain-language line under an answer. */
fun feedbackStateText(r: FeedbackLocal, en: Boolean): String = when (r.status) {
    "received" -> if (en) "You reported this answer" else "Вы пожаловались на этот ответ"
    "sending" -> if (en) "Sending the report…" else "Отправляем жалобу…"
    "unknown" -> if (en) "Report saved on this phone · not confirmed by the server"
    else "Жалоба сохранена на телефоне · сервер не подтвердил получение"
    "refused" -> (if (en) "The server did not accept the report: " else "Сервер не принял жалобу: ") + (r.error ?: "")
    else -> if (en) "Report saved on this phone · not sent"
    else "Жалоба сохранена на телефоне · не отправлена"
}

/**
 * One compact overflow menu for an assistant answer.
 */
@Composable
fun AnswerFeedbackActions(
    g: PreviewGraph,
    message: String,
    state: FeedbackLocal?,
    menuRequested: Boolean = false,
    onMenuClosed: () -> Unit = {},
    compact: Boolean = false,
) {
    // en selects English or Russian for every string in this composable and in the sheet.
    val en = english()
    // Keyed on message, so a different answer starts with the menu closed. It is remembered, not
    // saved, so a rotation closes the menu, while the sheet flag below is saveable and reopens the
    // sheet.
    var open by remember(message) { mutableStateOf(false) }
    var sheet by rememberSaveable(message) { mutableStateOf(false) }
    // Lets the caller open the menu.
    LaunchedEffect(menuRequested) { if (menuRequested) open = true }
    // Once the report is received, the menu item is disabled, so the same answer cannot be
    // reported twice from here.
    val done = state?.status == "received"
    // In compact mode with no report, the row is only as wide as the icon. Otherwise it fills the
    // width, so the weighted status text pushes the menu button to the right edge.
    Row(
        if (compact && state == null) Modifier else Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End
    ) {
        // The status line appears only when a report exists for this answer. "error" is in the
        // error-colour set, but feedbackStateText sends that status to its "not sent" branch.
        if (state != null) {
            // Quiet inline status; refusals / unknowns borrow the error colour.
            Text(
                feedbackStateText(state, en),
                Modifier.weight(1f).testTag("answer-feedback-$message"),
                style = MaterialTheme.typography.labelSmall,
                color = if (state.status in setOf("refused", "unknown", "error"))
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The Box anchors the dropdown to the icon button.
        Box {
            // The button is 36 dp in compact mode and 44 dp otherwise, while the icon stays 18 dp.
            IconButton(
                onClick = { open = true },
                Modifier.size(if (compact) 36.dp else 44.dp).testTag("answer-menu-$message")
            ) {
                Icon(
                    Icons.Default.MoreVert, if (en) "Answer actions" else "Действия с ответом", Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Dismissing calls onMenuClosed so the caller can reset menuRequested to false.
            // LaunchedEffect(menuRequested) only reruns when its key changes, so a flag left true
            // would never reopen the menu.
            DropdownMenu(open, onDismissRequest = {
                open = false
                onMenuClosed()
            }) {
                // A retryable status only changes the label. Both labels open the same sheet, and
                // the sheet decides between resending and a new report.
                val retry = state?.status in AiFeedbackStore.RETRYABLE
                // The item is enabled with no report or any status except "received" and
                // "sending". For example, "refused" stays enabled so the user can file a corrected
                // report.
                DropdownMenuItem(
                    text = { Text(if (retry) (if (en) "Retry sending the report" else "Повторить отправку жалобы") else (if (en) "Report" else "Пожаловаться")) },
                    onClick = {
                        open = false
                        onMenuClosed()
                        sheet = true
                    },
                    Modifier.testTag("answer-report-$message"), enabled = !done && state?.status != "sending"
                )
            }
        }
    }
    // The sheet is composed outside the Row, and its dismissal clears the saveable flag, so it
    // does not return after rotation.
    if (sheet) AiFeedbackSheet(g, message) {
        sheet = false
    }
}

/**
 * Draft reason, comment and draftId are saveable per message, so they survive rotation. Target,
 * stored report, loading, error and connection are plain remembered state, and the first effect
 * reloads them after recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiFeedbackSheet(g: PreviewGraph, message: String, onDismiss: () -> Unit) {
    val en = english()
    val scope = rememberCoroutineScope()
    // changes is read only as an effect key, and each new value triggers a reload of the stored
    // report.
    val store = g.feedback.store
    val changes by store.changes.collectAsState()
    // Survives rotation.
    var reason by rememberSaveable(message) { mutableStateOf<String?>(null) }
    var comment by rememberSaveable(message) { mutableStateOf("") }
    // Held as a State object rather than a delegate so saveFeedback can write a new report id back
    // into it from its coroutine.
    val draftIdState = rememberSaveable(message) { mutableStateOf<String?>(null) }
    var draftId by draftIdState
    var target by remember(message) { mutableStateOf<FeedbackTarget?>(null) }
    var local by remember(message) { mutableStateOf<FeedbackLocal?>(null) }
    var loading by remember(message) { mutableStateOf(true) }
    val errorState = remember(message) { mutableStateOf<String?>(null) }
    var error by errorState
    // Also kept as a State object so refreshFullText can fill it in, which opens the full-text
    // dialog at the end.
    val fullAnswerState = remember(message) { mutableStateOf<String?>(null) }
    var fullAnswer by fullAnswerState
    // Starts as true so the not-connected warning does not flash before the snapshot arrives.
    var connected by remember(message) { mutableStateOf(true) }
    LaunchedEffect(message) {
        try {
            // loadSnapshot runs on IO and returns the target answer, any stored report and whether
            // the phone is connected.
            val (t, l, c) = withContext(Dispatchers.IO) { loadSnapshot(g, message) }
            target = t
            connected = c
            // Resume a previously reported answer: prefill the recorded choice.
            if (l != null && draftId == null) {
                draftId = l.id
                if (l.status == "refused") {
                    reason = l.reason
                    comment = l.comment ?: ""
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the sheet or changing the message is not
            // shown as a read error.
            throw e
        } catch (e: Exception) {
            error = if (en) "The answer could not be read" else "Не удалось прочитать ответ"
        }
        // loading is cleared even after a failure. target then stays null, which keeps canSend
        // false.
        loading = false
    }
    // Reloads the stored report whenever the store changes; closes once it is received.
    LaunchedEffect(draftId, changes) {
        // Before any report exists for this sheet, there is nothing to watch.
        val id = draftId ?: return@LaunchedEffect
        val now = withContext(Dispatchers.IO) { g.feedback.store.get(id) }
        local = now
        // Reaching "received" closes the sheet, and the answer row then shows "You reported this
        // answer".
        if (now?.status == "received") onDismiss()
    }
    // "refused" is deliberately left out of this set: after a refusal the form unlocks and edits
    // go into a new draft.
    val unresolved = local?.status in setOf("sending", "unknown", "error")
    val sendingNow = local?.status == "sending"
    // In the unresolved case, both the radio selection and the comment box show the stored report,
    // so Retry sends exactly what is displayed.
    val pickedIn: String? = if (unresolved) local?.reason else reason
    val withIn: String = if (unresolved) (local?.comment ?: "") else comment
    val tgt = target
    // Worked case: loading is done, the phone is connected, the target has a sha and is not too
    // long, and local status is "error". unresolved is then true, so Send is enabled even with no
    // draft reason, because pickedIn comes from local.reason.
    val canSend = !loading && connected && tgt != null && !tgt.tooLong &&
            tgt.sha != null && !sendingNow && (unresolved || pickedIn != null)

    // skipPartiallyExpanded opens the sheet fully, so the buttons are visible straight away.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = { onDismiss() }, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().imePadding().testTag("feedback-sheet")) {
            // One column scrolls through every control; the save buttons never become
            // unreachable — they sit outside the scroll area below.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (en) "Report the answer" else "Пожаловаться на ответ",
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    if (en) "Help make the assistant safer. Choose what is wrong with this answer."
                    else "Помогите сделать помощника безопаснее. Выберите, что не так с этим ответом." )
                // Status of the stored report, unless it was received.
                local?.let { l ->
                    if (l.status != "received") Text(
                        when (l.status) {
                            "sending" -> if (en) "Sending the report…" else "Отправляем жалобу…"
                            "unknown" -> if (en) "It is not known whether the server received the report. Retry sends the same report again; no duplicate is created."
                            else "Неизвестно, получил ли сервер жалобу. Повтор отправит ту же жалобу ещё раз; дубля не будет."
                            "refused" -> (if (en) "The server did not accept the report (" else "Сервер не принял жалобу (") + (l.error
                                ?: "") + (if (en) "). You can change it and send a new report." else "). Можно изменить и отправить новую жалобу.")
                            else -> if (en) "The report could not be sent. Check the connection and retry. The reason and comment are saved."
                            else "Не удалось отправить жалобу. Проверьте соединение и повторите. Причина и комментарий сохранены."
                        }, Modifier.testTag("feedback-status"),
                        color = if (l.status == "sending") MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error
                    )
                }
                // Shows a failed snapshot read, or whatever saveFeedback writes into errorState.
                error?.let { Text(it, Modifier.testTag("feedback-error"), color = MaterialTheme.colorScheme.error) }
                if (!connected) Text(
                    if (en) "This phone is not connected to an account; the report cannot be sent." else "Телефон не подключён к аккаунту — жалобу отправить нельзя.",
                    color = MaterialTheme.colorScheme.error
                )
                // Single-column reason choice.
                AiFeedbackStore.REASONS.forEach { id ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("feedback-reason-$id")
                            .selectable(
                                selected = pickedIn == id,
                                onClick = { reason = id },
                                enabled = !unresolved && !loading,
                                role = Role.RadioButton
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the selectable Row handles the tap, and the row and
                        // button form one radio target for accessibility.
                        RadioButton(selected = pickedIn == id, onClick = null, enabled = !unresolved && !loading)
                        Text(reasonTitle(id, en))
                    }
                }
                // Hint shown until a reason is chosen.
                if (pickedIn == null) Text(
                    if (en) "Choose a reason to send the report." else "Выберите причину, чтобы отправить жалобу.",
                    Modifier.testTag("feedback-reason-hint"), style = MaterialTheme.typography.bodySmall
                )
                // An edit that would go past MAX_COMMENT is dropped whole, not truncated, so a
                // long paste leaves the comment unchanged.
                OutlinedTextField(
                    value = withIn, onValueChange = { if (!unresolved && it.length <= AiFeedbackStore.MAX_COMMENT) comment = it },
                    Modifier.fillMaxWidth().testTag("feedback-comment"),
                    enabled = !unresolved && !loading,
                    label = { Text(if (en) "Comment (optional)" else "Комментарий (необязательно)") },
                    supportingText = {
                        Text("${withIn.length}/${AiFeedbackStore.MAX_COMMENT}", Modifier.testTag("feedback-comment-count"))
                    },
                    minLines = 2, maxLines = 5
                )
                // Explains why the locked fields cannot be edited while a retry is pending.
                if (unresolved) Text(
                    if (en) "Retry sends the same reason and comment." else "Повтор отправит прежнюю причину и комментарий.",
                    style = MaterialTheme.typography.bodySmall
                )
                // What exactly leaves the phone.
                Text(if (en) "What will be sent" else "Что будет отправлено", style = MaterialTheme.typography.titleMedium)
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainer
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            when {
                                loading -> if (en) "Reading…" else "Чтение…"
                                // A null preview can mean the target failed to load or the answer
                                // is unavailable.
                                tgt?.preview == null -> if (en) "The answer is not available" else "Ответ недоступен"
                                else -> tgt.preview
                            }, Modifier.testTag("feedback-quote")
                        )
                        // An incomplete target is either too long to send, or it was cut for
                        // display. For example, a preview of 500 out of 12000 characters reads
                        // "first 500 of 12000" and the whole answer is still sent.
                        if (tgt != null && !tgt.complete) {
                            Text(
                                when {
                                    tgt.tooLong -> if (en) "The answer is longer than 1 MiB and cannot be reported from the app; write to info@daybook.example."
                                    else "Ответ длиннее 1 МиБ — пожаловаться на него из приложения нельзя; напишите на info@daybook.example."
                                    else -> (if (en) "Shown: the first " else "Показан фрагмент: ") + tgt.preview.length +
                                        (if (en) " of ${tgt.chars} characters. The whole answer is sent." else " из ${tgt.chars} символов. Отправляется весь ответ.")
                                }, Modifier.testTag("feedback-quote-part"),
                                style = MaterialTheme.typography.labelSmall,
                                color = if (tgt.tooLong) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Full text is fetched only on demand, into fullAnswerState. It is
                            // never fetched for an answer marked too long.
                            if (!tgt.tooLong) TextButton(onClick = {
                                scope.launch {
                                    refreshFullText(g, tgt, fullAnswerState)
                                }
                            }, Modifier.testTag("feedback-quote-full")) { Text(if (en) "Full text of the answer" else "Полный текст ответа") }
                        }
                    }
                }
                // The request number is mentioned only when the target carries an aiRequestId.
                Text(
                    (if (en) "This answer, its time, the reason and comment, the app version" else "Этот ответ, его время, причина и комментарий, версия приложения") +
                            (if (tgt?.aiRequestId != null) (if (en) " and the AI request number" else " и номер запроса ИИ") else "") +
                            (if (en) ". Your diary, other messages, photos and profile are not sent." else ". Дневник, остальная переписка, фото и профиль не отправляются."),
                    Modifier.testTag("feedback-what"), style = MaterialTheme.typography.bodySmall
                )
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.tertiaryContainer
                ) {
                    Text(
                        if (en) "The answer may contain personal information. By sending the report you pass this text to the Daybook team."
                        else "Ответ может содержать личные сведения. Отправляя жалобу, вы передаёте этот текст команде Daybook.",
                        Modifier.padding(12.dp).testTag("feedback-privacy")
                    )
                }
            }
            // Pinned outside the scroll area: reachable with the keyboard and a long
            // comment open.
            Column(
                Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The reason, stored report and target are captured at click time. If no reason or
                // target exists, nothing is launched. The error is cleared first, so a message
                // left over from an earlier attempt disappears.
                Button(
                    onClick = {
                        val r = pickedIn ?: return@Button
                        val saved = local
                        val t = tgt ?: return@Button
                        error = null
                        scope.launch {
                            // The state holders are passed in, not their values, so an id or error
                            // written after the coroutine suspends still updates this sheet.
                            saveFeedback(saved, g, t, r, withIn, draftIdState, en, errorState)
                        }
                    }, Modifier.fillMaxWidth().testTag("feedback-submit"), enabled = canSend
                ) {
                    Text(
                        when {
                            // The label follows the stored status: "sending" shows progress, any
                            // unresolved status shows Retry, and otherwise it shows Send.
                            sendingNow -> if (en) "Sending…" else "Отправляем…"
                            unresolved -> if (en) "Retry" else "Повторить"
                            else -> if (en) "Send the report" else "Отправить жалобу"
                        }
                    )
                }
                // Close only dismisses the sheet. A report already saved keeps its status, which
                // the answer row then displays.
                OutlinedButton(onClick = onDismiss, Modifier.fillMaxWidth().testTag("feedback-cancel")) { Text(if (en) "Close" else "Закрыть") }
            }
        }
    }
    // Full text of the answer in its own dialog.
    fullAnswer?.let {
        // The dialog stays open while fullAnswer is non-null, and dismissing it clears the text.
        ExactTextDialog(
            if (en) "Full text of the answer" else "Полный текст ответа",
            it, onDismiss = { fullAnswer = null }
        )
    }
}
