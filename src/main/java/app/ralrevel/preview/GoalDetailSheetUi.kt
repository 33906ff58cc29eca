/*
 * Shows one goal in a full-height modal bottom sheet, with its title, term chips and status, plus
 * the actions that fit its state: edit, delete or restore, mark or unmark completion, carry over,
 * and discuss. The caller supplies the goal data and flags, and almost every action goes back out
 * through a callback without changing anything here. The exception is an editor whose status needs
 * review: the sheet fetches a comparison on the IO dispatcher, shows it in a dialog, and on
 * acceptance saves the compared editor through saveGoal before calling onResolved. Menu, dialog,
 * busy and error state live in remembered values keyed on editor.id.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.OutlinedFlag
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * Takes the goal as a record plus an editor, and display flags from the caller. onDeleteOrRestore
 * receives the literal string "delete" or "restore". onEdit receives true when opened from the
 * chip row and false when opened from the top-bar pencil. carried and carrying only enable or
 * disable the carry button and change how it looks; canCarry, computed below, decides whether it
 * appears at all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoalDetailSheet(
    g: PreviewGraph,
    editor: PersonalEditor,
    record: GoalRecord,
    currentDay: LocalDate,
    carried: Boolean,
    carrying: Boolean,
    english: Boolean,
    localOnly: Boolean,
    palette: GoalsPalette,
    actionError: String?,
    onDismiss: () -> Unit,
    onEdit: (Boolean) -> Unit,
    onToggle: () -> Unit,
    onCarryOver: () -> Unit,
    onDeleteOrRestore: (String) -> Unit,
    onDiscuss: () -> Unit,
    onResolved: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open fully, with no half-height resting stop.
    // This state is only handed to ModalBottomSheet; no code here hides or expands it itself.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scope is tied to this composable, so the comparison fetch and the post-comparison save
    // are cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    // The day/dark flag comes from a composition local rather than MaterialTheme, and it chooses
    // the fixed card and title colors below.
    val dayDark = LocalDayDark.current
    // Only the DELETED case is tested directly here; the whole state value is passed on to
    // GoalSheetStatusBody.
    val goalState = GoalCalendar.sheetState(record, currentDay)
    val deleted = goalState == GoalSheetState.DELETED
    // The comparison is strict, so a goal ending on currentDay is not overdue, while one that
    // ended the day before is. The flag is used only to pick the carry button's label.
    val overdue = record.end < currentDay
    val canCarry = GoalCalendar.canCarryOver(record, currentDay)
    // A corner radius in dp, turned into a RoundedCornerShape where the card is drawn.
    val cardShape = 20.dp
    // deleted is checked first, so a deleted goal uses the theme's surfaceVariant in both light
    // and dark modes; only live goals get the fixed light or dark header colors.
    val cardBackground = if (deleted) colors.surfaceVariant else if (dayDark) Color(0xFF24493A) else Color(0xFFE7F1E8)
    // Color(Long) reads the literal as ARGB, so the dark and light titles keep fixed colors that
    // don't follow the theme.
    val titleColor = if (deleted) colors.onSurfaceVariant else Color(if (dayDark) 0xFFECF1E9 else 0xFF1C2B24)
    val accent = if (deleted) colors.onSurfaceVariant else palette.trackNow
    val planned = GoalFormat.plannedSubtitle(record.period, record.start, record.end, currentDay, english)
    val statusLabel = GoalFormat.localStatusLabel(editor.status, localOnly, english)
    // Any of these three status strings shows the conflict card, and it does so whether or not the
    // goal is deleted.
    val conflict = editor.status in setOf("conflict", "retired", "blocked")
    // Keying remember on editor.id resets all five local states to their initial values when the
    // sheet is recomposed for a different editor. For the same editor they persist across
    // recompositions.
    var menuOpen by remember(editor.id) { mutableStateOf(false) }
    var historyOpen by remember(editor.id) { mutableStateOf(false) }
    // A non-null value opens GoalComparisonDialog at the end of this function.
    var comparison by remember(editor.id) { mutableStateOf<PersonalEditor?>(null) }
    // While true, the compare button is disabled, so a second fetch can't start before the first
    // finishes.
    var resolving by remember(editor.id) { mutableStateOf(false) }
    var localError by remember(editor.id) { mutableStateOf<String?>(null) }

    // The drag handle is removed because EntrySheetTopBar supplies the header. Dismissal is only
    // forwarded to the caller, so the sheet disappears only when the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.background,
        dragHandle = null,
    ) {
        // navigationBarsPadding keeps the buttons above the system navigation bar; the test tag
        // identifies the sheet in UI tests.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .testTag("goal-detail-sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The pencil is left out for deleted goals, while the overflow menu and close button
            // are always present.
            EntrySheetTopBar {
                if (!deleted) IconButton(onClick = { onEdit(false) }, modifier = Modifier
                    .size(44.dp)
                    .testTag("goal-sheet-edit")) {
                    Icon(
                        Icons.Outlined.Edit,
                        contentDescription = if (english) "Edit goal" else "Изменить цель",
                        modifier = Modifier.size(20.dp),
                        tint = colors.onSurface,
                    )
                }
                // The Box gives DropdownMenu the more button as its anchor, so the menu opens next
                // to it.
                Box {
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier
                        .size(44.dp)
                        .testTag("goal-sheet-more")) {
                        Icon(
                            Icons.Rounded.MoreVert,
                            contentDescription = if (english) "More: change history, delete" else "Ещё: история изменений, удалить",
                            modifier = Modifier.size(22.dp),
                            tint = colors.onSurface,
                        )
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The history entry appears only for a positive revision number; with rev
                        // 0 the menu holds just the delete or restore entry.
                        if (editor.rev > 0L) DropdownMenuItem(
                            text = { Text(if (english) "Change history" else "История изменений") },
                            onClick = { menuOpen = false; historyOpen = true },
                            modifier = Modifier.testTag("goal-sheet-history"),
                            leadingIcon = {
                                Icon(
                                    Icons.Outlined.History,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                )
                            },
                        )
                        // Exactly one of restore or delete is offered, chosen by deleted. Each
                        // closes the menu before calling back, so the menu is already gone if the
                        // callback changes the goal's state.
                        if (deleted) DropdownMenuItem(
                            text = { Text(if (english) "Restore goal" else "Вернуть цель") },
                            onClick = { menuOpen = false; onDeleteOrRestore("restore") },
                            modifier = Modifier.testTag("goal-sheet-restore-menu"),
                            leadingIcon = {
                                Icon(
                                    Icons.Outlined.Restore,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.primary,
                                )
                            },
                        )
                        else DropdownMenuItem(
                            text = { Text(if (english) "Delete goal" else "Удалить цель", color = colors.error) },
                            onClick = { menuOpen = false; onDeleteOrRestore("delete") },
                            modifier = Modifier.testTag("goal-sheet-delete"),
                            leadingIcon = {
                                Icon(
                                    Icons.Outlined.DeleteOutline,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.error,
                                )
                            },
                        )
                    }
                }
                // Close calls the same onDismiss used for swipe-down and outside taps, so every
                // way of leaving the sheet reaches the caller identically.
                IconButton(onClick = onDismiss, modifier = Modifier
                    .size(44.dp)
                    .testTag("goal-sheet-close")) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = if (english) "Close" else "Закрыть",
                        modifier = Modifier.size(22.dp),
                        tint = colors.onSurface,
                    )
                }
            }
            // Only this body scrolls; the top bar above stays fixed while the content moves.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The outer Surface supplies the rounded clip and the border; inside it, a tinted
                // header column is followed by the status body.
                Surface(
                    shape = RoundedCornerShape(cardShape),
                    color = palette.cardBg,
                    border = BorderStroke(1.dp, palette.cardBorder),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("goal-sheet-card"),
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(cardBackground)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 40.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The circle is painted with palette.cardBg so the flag stands out
                                // against the tinted header background.
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(palette.cardBg),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Outlined.OutlinedFlag,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = accent,
                                    )
                                }
                                // ifBlank also catches whitespace-only text, so such a goal gets
                                // the placeholder title; deleted goals are struck through.
                                Text(
                                    record.text.ifBlank { if (english) "Empty archived goal" else "Пустая архивная цель" },
                                    color = titleColor,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = Onest,
                                    lineHeight = 26.sp,
                                    textDecoration = if (deleted) TextDecoration.LineThrough else null,
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("goal-sheet-title"),
                                )
                            }
                            // The arguments are positional, so their order must match
                            // GoalTermChipRow's parameters. The trailing lambda opens the editor
                            // with true, unlike the top-bar pencil.
                            GoalTermChipRow(
                                planned,
                                statusLabel,
                                deleted,
                                english,
                                palette,
                                accent,
                                { onEdit(true) },
                            )
                        }
                        // The status body sits in the same card below the header and takes the
                        // full GoalSheetStatusBody state.
                        GoalSheetStatusBody(goalState, record, currentDay, english, palette)
                    }
                }
                if (conflict) {
                    EntryConflictCard(
                        if (english) "Sending requires review. Your local edit is kept." else "Отправка требует сверки. Локальная правка сохранена.",
                    ) {
                        // Setting resolving and clearing localError before launching disables the
                        // button and removes a stale message while the fetch runs.
                        OutlinedButton(
                            onClick = {
                                resolving = true
                                localError = null
                                scope.launch {
                                    // The comparison call runs on Dispatchers.IO, and runCatching
                                    // turns any thrown exception into localError. If the exception
                                    // has no message, localError is set to null and nothing is
                                    // shown.
                                    runCatching { withContext(Dispatchers.IO) { g.personal.comparison(editor.id, "goal") } }
                                        .onSuccess { current ->
                                            comparison = current
                                        }
                                        .onFailure { error ->
                                            localError = error.message
                                        }
                                    // This runs after either outcome, re-enabling the compare
                                    // button whether the fetch succeeded or failed.
                                    resolving = false
                                }
                            },
                            enabled = !resolving,
                            modifier = Modifier.testTag("goal-sheet-compare"),
                        ) { Text(if (english) "Compare current state" else "Сравнить текущее состояние") }
                    }
                }
                // An error passed in by the caller takes precedence over the sheet's own one.
                (actionError ?: localError)?.let { message ->
                    Text(
                        message,
                        color = colors.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("goal-sheet-error"),
                    )
                }
                // A deleted goal shows only the large restore button; the toggle, carry and
                // discuss controls are left out.
                if (deleted) {
                    // Sends the same "restore" string as the overflow menu entry, so both paths
                    // reach the caller identically.
                    Button(
                        onClick = { onDeleteOrRestore("restore") },
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.checkedFill,
                            contentColor = palette.checkedMark,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("goal-sheet-restore-btn"),
                    ) {
                        Icon(Icons.Outlined.Restore, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (english) "Restore goal" else "Вернуть цель",
                            fontSize = 16.sp,
                            fontFamily = Onest,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                } else {
                    // A completed goal gets an outlined unmark button, and any other goal gets a
                    // filled mark button. Both call onToggle and share the toggle test tag, so
                    // tests find exactly one toggle either way.
                    if (record.completed) OutlinedButton(
                        onClick = onToggle,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = palette.cardBg,
                            contentColor = colors.onSurface,
                        ),
                        border = BorderStroke(1.dp, palette.outlineBorder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("goal-sheet-toggle"),
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            null,
                            Modifier.size(18.dp),
                            tint = colors.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (english) "Mark not completed" else "Снять отметку",
                            fontSize = 16.sp,
                            fontFamily = Onest,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    else Button(
                        onClick = onToggle,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.checkedFill,
                            contentColor = palette.checkedMark,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("goal-sheet-toggle"),
                    ) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (english) "Mark completed" else "Отметить выполненной",
                            fontSize = 16.sp,
                            fontFamily = Onest,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Shown only when GoalCalendar allows carrying over. It is disabled while a
                    // carry is in progress and again once carried, so repeated taps can't send a
                    // second request.
                    if (canCarry) OutlinedButton(
                        onClick = onCarryOver,
                        enabled = !carrying && !carried,
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = palette.cardBg,
                            contentColor = colors.onSurface,
                        ),
                        border = BorderStroke(1.dp, palette.outlineBorder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("goal-sheet-carry"),
                    ) {
                        // After a carry, the arrow becomes a check and the tint is muted, matching
                        // the disabled state.
                        Icon(
                            if (carried) Icons.Rounded.Check else Icons.AutoMirrored.Rounded.ArrowForward,
                            null,
                            Modifier.size(18.dp),
                            tint = if (carried) colors.onSurfaceVariant else palette.trackNow,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The label depends on the period, whether the goal ended before
                        // currentDay, whether it was already carried, and the language.
                        Text(
                            GoalFormat.carryButtonLabel(
                                record.period,
                                overdue,
                                carried,
                                english,
                            ),
                            fontSize = 15.sp,
                            fontFamily = Onest,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Passing onClick to Surface makes the whole bordered row one click target
                    // that calls onDiscuss.
                    Surface(
                        onClick = onDiscuss,
                        shape = RoundedCornerShape(16.dp),
                        color = palette.cardBg,
                        border = BorderStroke(1.dp, palette.cardBorder),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("goal-sheet-discuss"),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(20.dp), tint = palette.trackNow)
                            Text(
                                if (english) "Discuss with assistant" else "Обсудить с помощником",
                                color = colors.onSurface,
                                fontSize = 15.sp,
                                fontFamily = Onest,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 22.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The chevron uses the palette's own color rather than the accent used
                            // by the chat icon.
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), tint = palette.chevron)
                        }
                    }
                }
            }
        }
    }
    // The dialogs are composed after ModalBottomSheet, outside its content; dismissing the history
    // dialog only clears historyOpen.
    if (historyOpen) GoalHistoryDialog(g, editor, english) { historyOpen = false }
    // The first lambda accepts the compared state and the second only closes the dialog; both
    // clear comparison, which removes the dialog on the next recomposition.
    comparison?.let { current ->
        GoalComparisonDialog(
            current,
            english,
            false,
            {
                // Clearing comes before launching the save, so the dialog closes at once instead
                // of waiting for saveGoal.
                comparison = null
                scope.launch {
                    // A fresh holder for each save, not remembered. It serves only as an
                    // out-parameter that saveGoal can fill with an error message.
                    val failure = mutableStateOf<String?>(null)
                    // The fetched editor, not the sheet's editor, is what gets saved, and
                    // onResolved is passed through to saveGoal rather than called here.
                    saveGoal(g, current, onResolved, failure)
                    // A non-null failure is copied into localError once saveGoal returns; a null
                    // leaves any earlier localError unchanged.
                    failure.value?.let { localError = it }
                }
            },
            { comparison = null },
        )
    }
}
