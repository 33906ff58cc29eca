/*
 * Builds the account-deletion UI: an entry card that opens the screen, a full-screen dialog that
 * loads the deletion record and related facts, and a status section for a record that already
 * exists. AccountDeletionScreen re-reads its view whenever any of four runtime change flows emits.
 * With that view it shows either DeletionStatusSection for a live record or a checklist that leads
 * to a confirmation dialog. Starting needs no refusal entry, no running request, and either a copy
 * saved after the screen opened or a ticked acknowledgement. The blocking reads go through
 * LocalDeletionScreenWork, which a CompositionLocalProvider can replace with another
 * DeletionScreenWork.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant

/** Runs the screen's blocking reads; production uses the IO implementation. */
val LocalDeletionScreenWork: ProvidableCompositionLocal<DeletionScreenWork> =
    staticCompositionLocalOf<DeletionScreenWork> { IoDeletionScreenWork }

/**
 * Entry to account deletion: a full-width card, at least 48 dp high, in the
 * destructive color.
 */
@Composable
fun DeletionEntryCard(g: PreviewGraph, onOpen: () -> Unit) {
    val en = english()
    // The outer column holds the clickable card and a caption 6 dp below it; tests find the pair
    // by the "deletion-entry" tag.
    Column(Modifier.fillMaxWidth().testTag("deletion-entry"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Passing onClick makes the whole card one click target. contentColor set to error tints
        // the icon and label while the background stays the normal surface color.
        Surface(
            onClick = onOpen,
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.error,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.fillMaxWidth().testTag("deletion-open"),
        ) {
            // The 48 dp minimum height keeps the card usable as a touch target even with one short
            // line of text.
            Row(
                Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The icon has no content description because the label next to it already names
                // the action.
                Icon(Icons.Outlined.DeleteOutline, null)
                Text(DeletionTexts.entry(en))
            }
        }
        // The caption sits outside the Surface, so tapping it does not call onOpen.
        Text(
            tr(
                "Удалит аккаунт RalreVel и его данные на сервере.",
                "Deletes your RalreVel account and its data on the server.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The record's current state with the actions it allows. Retry calls
 * deletion.retry() directly.
 */
@Composable
fun DeletionStatusSection(g: PreviewGraph, r: DeletionRecord) {
    val deletion = g.deletion
    val en = english()
    // Collecting changes makes this section recompose on every runtime change, and its value is
    // the key that refreshes the running flag below.
    val changes = deletion.changes.collectAsState().value
    // A non-null outcome is shown in the error color further down.
    val outcome = deletion.outcome.collectAsState().value
    // Re-read whether a request is in flight whenever the runtime reports a change.
    val running = remember(changes) { deletion.running != null }

    Column(Modifier.fillMaxWidth().testTag("deletion-status"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The headline depends on both the record and whether a request is in flight.
        Text(DeletionTexts.headline(r, running, en), Modifier.testTag("deletion-headline"), fontSize = 20.sp)
        val note = DeletionTexts.note(r.note, en)
        // When note() returns null for the record's note, no note line is shown.
        if (note != null) Text(note, Modifier.testTag("deletion-note"), style = MaterialTheme.typography.bodyMedium)
        // Phases in DeletionPhase.DELETED add the lines explaining local-only use.
        if (r.phase in DeletionPhase.DELETED) {
            Text(DeletionTexts.localMode(en), Modifier.testTag("deletion-local-mode"), style = MaterialTheme.typography.titleSmall)
            Text(DeletionTexts.localEntries(en), style = MaterialTheme.typography.bodySmall)
            Text(DeletionTexts.noServer(en), style = MaterialTheme.typography.bodySmall)
            // The receipt line appears only for an "accepted" record whose autoCheck is false.
            if (r.phase == "accepted" && !r.autoCheck) {
                Text(DeletionTexts.receiptGone(en), Modifier.testTag("deletion-receipt-gone"), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (outcome != null) {
            // note() turns an outcome code into text; when it returns null, the raw outcome string
            // is shown instead.
            Text(DeletionTexts.note(outcome, en) ?: outcome, Modifier.testTag("deletion-outcome"), color = MaterialTheme.colorScheme.error)
        }
        Text(if (en) "Account ID" else "ID аккаунта", style = MaterialTheme.typography.labelSmall)
        Text(r.userId, Modifier.testTag("deletion-account-id"), style = MaterialTheme.typography.bodySmall)
        // The progress bar shows only while running is true.
        if (running) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Retry comes first in the row, before Cancel.
            if (DeletionTexts.canRetry(r)) {
                // remember(deletion) keeps the same lambda across recompositions until the runtime
                // object changes.
                val doRetry = remember(deletion) { { deletion.retry() } }
                // Retry is disabled while a request runs, but the Cancel button below has no
                // enabled condition.
                Button(doRetry, enabled = !running, modifier = Modifier.testTag("deletion-retry")) {
                    Text(if (en) "Retry" else "Повторить")
                }
            }
            if (DeletionTexts.canCancel(r)) {
                val doCancel = remember(deletion) { { deletion.cancel() } }
                OutlinedButton(doCancel, modifier = Modifier.testTag("deletion-cancel")) {
                    Text(if (en) "Cancel" else "Отменить")
                }
            }
            // Check status is offered only when the record carries a secret, and is disabled while
            // running.
            if (r.secret != null) {
                val fn = remember(deletion) { { deletion.check() } }
                TextButton(fn, enabled = !running, modifier = Modifier.testTag("deletion-check")) {
                    Text(if (en) "Check status" else "Проверить статус")
                }
            }
        }
    }
}

/**
 * A full-screen dialog that reloads its view on each change from the deletion, link, backup or
 * hold runtimes. It shows a loading line, an error, the live status section or the pre-deletion
 * checklist. From the checklist it asks for confirmation and calls deletion.start with how the
 * user handled the copy. The backup screen opens above it on request.
 */
@Composable
fun AccountDeletionScreen(g: PreviewGraph, onClose: () -> Unit) {
    val deletion = g.deletion
    val en = english()
    // t returns the English argument when en is true, otherwise the Russian one.
    fun t(ru: String, enText: String) = if (en) enText else ru
    // Every read is one-shot; a change on any of these flows re-runs them.
    val changes = deletion.changes.collectAsState()
    val linkChanges = g.link.changes.collectAsState()
    val backupChanges = g.backup.changes.collectAsState()
    val holdChanges = g.hold.changes.collectAsState()

    // now is remembered once, so it marks when the screen opened and stays fixed while the view
    // reloads.
    val now = remember { Instant.now() }
    // The reads go through the screen work, off the main thread in production.
    val screenWork = LocalDeletionScreenWork.current
    // The changes keys restart the read on each change. The state itself is not keyed, so the
    // previous view stays shown while a new read runs, and "Loading…" appears only before the
    // first read finishes.
    val viewState = produceState<DeletionScreenView?>(initialValue = null,
        changes.value, linkChanges.value, backupChanges.value, holdChanges.value) {
        value = screenWork.read {
            // Each throwing read is caught on its own.
            val record = runCatching { deletion.record() }
            val facts = runCatching { deletion.facts() }.getOrNull()
            // entry() is not wrapped. A null entry is what allows the copy and continue buttons to
            // be enabled below.
            val entry = deletion.entry()
            val owner = runCatching { g.link.owner }.getOrNull()
            DeletionScreenView(record, facts, entry, owner)
        }
    }
    val completeView = viewState.value
    val computersState = remember { mutableStateOf<Int?>(null) }
    // How many installations are still connected.
    LaunchedEffect(Unit) {
        // Counts devices whose "revoked" flag is false. A failed read gives null, which
        // computers() renders.
        computersState.value = screenWork.read {
            // This count is read once, keyed on Unit, and the change flows do not refresh it.
            runCatching { g.link.devices().count { !it.getBoolean("revoked") } }.getOrNull()
        }
    }
    // acknowledged and confirming live only while this screen stays in composition.
    val acknowledged = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    // Whether the backup sheet is open.
    val backupSheet = remember { mutableStateOf(false) }

    // usePlatformDefaultWidth false lets the dialog span the full width. decorFitsSystemWindows
    // false lets the content draw behind the system bars. Dismissing it calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp).testTag("deletion-screen"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PageBackTitle(DeletionTexts.entry(en), onClose)
                val v = completeView
                // v is null only until the first read completes.
                if (v == null) {
                    Text(t("Загрузка…", "Loading…"))
                } else if (v.record.isFailure) {
                    // An unreadable record stops the screen instead of
                    // showing an empty state.
                    Text(DeletionTexts.refusal("link_unreadable", en), color = MaterialTheme.colorScheme.error)
                } else {
                    val r = v.record.getOrNull()
                    // A non-cancelled record shows its status instead of the checklist. A
                    // cancelled or absent record falls through to the checklist, so a new deletion
                    // can begin.
                    if (r != null && r.phase != "cancelled") {
                        DeletionStatusSection(g, r)
                    } else {
                        // A cancelled record is summarised in one line.
                        if (r != null) {
                            // The summary uses the headline with running forced to false, plus the
                            // note after " · " when one exists.
                            Text(
                                DeletionTexts.headline(r, false, en) +
                                    (DeletionTexts.note(r.note, en)?.let { " · $it" } ?: ""),
                                Modifier.testTag("deletion-last"), style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(DeletionTexts.title(en), fontSize = 20.sp)
                        Text(DeletionTexts.removed(en))
                        Text(DeletionTexts.kept(en))
                        // Without facts, the unsent and drafts lines are skipped.
                        v.facts?.let { facts ->
                            Text(DeletionTexts.unsent(facts.unsent, facts.missing, en),
                                Modifier.testTag("deletion-unsent"))
                            Text(DeletionTexts.drafts(facts.drafts, en), style = MaterialTheme.typography.bodySmall)
                        }
                        Text(DeletionTexts.computers(computersState.value, en), style = MaterialTheme.typography.bodySmall)
                        // Why the deletion can't start from here.
                        v.entry?.let {
                            Text(DeletionTexts.refusal(it, en), Modifier.testTag("deletion-refusal"),
                                color = MaterialTheme.colorScheme.error)
                        }
                        HorizontalDivider()
                        Text(DeletionTexts.copyIntro(en))
                        // A copy counts only if it was saved after this screen opened.
                        val copyAt = v.facts?.copyAt
                        // Suppose the screen opened at 10:00. A copyAt of 09:59 does not count, so
                        // the checkbox is required. A copyAt of exactly 10:00 counts, because the
                        // test is "not before" rather than "after".
                        val copySaved = copyAt != null && !copyAt.isBefore(now)
                        // An older copy is still listed for information even though it does not
                        // count.
                        if (copyAt != null) {
                            Text(
                                DeletionTexts.copySaved(v.facts?.copyName, copyAt, en),
                                Modifier.testTag("deletion-copy"), style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        val (copyLabel, continueLabel) = DeletionTexts.copyButtons(en)
                        // Saving a copy is allowed only when no refusal entry exists. The button
                        // only sets the flag that shows BackupScreen after the dialog.
                        OutlinedButton(
                            onClick = { backupSheet.value = true }, enabled = v.entry == null,
                            modifier = Modifier.testTag("deletion-save-copy"),
                        ) { Text(copyLabel) }
                        // Once a fresh copy exists the checkbox is hidden. copySaved alone then
                        // satisfies the condition below.
                        if (!copySaved) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    acknowledged.value, { acknowledged.value = it },
                                    Modifier.testTag("deletion-ack"),
                                )
                                Text(DeletionTexts.acknowledge(en), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // deletion.running is read directly during composition, and the changes
                        // flow collected above triggers the recomposition that re-checks it.
                        val canContinue = v.entry == null &&
                            (copySaved || acknowledged.value) && deletion.running == null
                        Button(
                            onClick = { confirming.value = true }, enabled = canContinue,
                            modifier = Modifier.fillMaxWidth().testTag("deletion-continue"),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text(if (copySaved) DeletionTexts.entry(en) else continueLabel) }

                        if (confirming.value) {
                            AlertDialog(
                                onDismissRequest = { confirming.value = false },
                                title = { Text(DeletionTexts.title(en)) },
                                text = {
                                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(t("ID аккаунта", "Account ID"), style = MaterialTheme.typography.labelSmall)
                                        // When the owner could not be read, a dash stands in the
                                        // ID line.
                                        Text(v.owner ?: "—", Modifier.testTag("deletion-confirm-id"))
                                        Text(DeletionTexts.removed(en), style = MaterialTheme.typography.bodySmall)
                                        Text(t(
                                            "Дневник и фото на этом телефоне не удаляются.",
                                            "The diary and photos on this phone are not deleted."),
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                },
                                confirmButton = {
                                    val doBegin = remember(deletion, copySaved, copyAt, v) {
                                        { confirming.value = false
                                          // The confirm lambda closes the dialog before calling
                                          // start. It passes "saved:" followed by the copy time
                                          // when a fresh copy exists, or "none_acknowledged"
                                          // otherwise, and the owner read into the view.
                                          deletion.start(
                                              if (copySaved) "saved:$copyAt" else "none_acknowledged", v.owner) }
                                    }
                                    TextButton(doBegin, modifier = Modifier.testTag("deletion-confirm")) {
                                        Text(DeletionTexts.entry(en), color = MaterialTheme.colorScheme.error)
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { confirming.value = false }) {
                                        Text(t("Отмена", "Cancel"))
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The copy is saved through the shared backup screen.
    if (backupSheet.value) BackupScreen(g, { backupSheet.value = false })
}
