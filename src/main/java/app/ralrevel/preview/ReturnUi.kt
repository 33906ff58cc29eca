/*
 * Shows the account-return card and the Google link row, and reloads what each displays off the
 * main thread whenever the change flows they watch emit. ReturnEntryCard reads the entry problem,
 * the running barrier and the last receipt into one ReturnCardView, then picks one of three
 * branches to draw. Starting a return goes through a dialog that loads Google availability first,
 * and passes the server client id as audience only when it is available. GoogleLinkRow resolves
 * the link status for an owner and installation, and offers a link button only when there is no
 * link. All actions go to g.returns.
 */
package app.ralrevel.preview

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the return card shows: the entry problem, the running return and the last receipt. */
private data class ReturnCardView(val problem: String?, val barrier: ReturnBarrier?, val receipt: ReturnReceipt?)

/** Account return: bring the account linked to a Google identity to this phone, and follow it to the end. */
@Composable
fun ReturnEntryCard(g: PreviewGraph) {
    val en = english()
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    val returns = g.returns
    val changes by returns.changes.collectAsState()
    val linkChanges by g.link.changes.collectAsState()
    val holdChanges by g.hold.changes.collectAsState()
    val outcome by returns.outcome.collectAsState()
    /**
     * Keyed on the three change values, so an emission from returns, link or hold reruns the load.
     * The state starts at null, so only the title is drawn until the first load ends. A failing
     * barrier or receipt read becomes null instead of failing the whole view.
     */
    val view by produceState<ReturnCardView?>(null, changes, linkChanges, holdChanges) {
        value = withContext(Dispatchers.IO) {
            ReturnCardView(
                returnEntryCardProblem(g),
                runCatching { g.link.returnBarrier() }.getOrNull(),
                runCatching { g.link.lastReturn() }.getOrNull(),
            )
        }
    }
    /**
     * sheet holds the context of the open dialog, and null means no dialog. backup shows
     * BackupScreen while it is true.
     */
    val sheet = remember { mutableStateOf<ReturnContext?>(null) }
    val backup = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().testTag("return-entry")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(ReturnTexts.title(en), fontSize = 17.sp)
            val v = view
            val b = v?.barrier
            val r = v?.receipt
            // A running barrier wins over a receipt, and a visible receipt wins over the entry
            // button. While view is null nothing is drawn here.
            when {
                v == null -> {}
                b != null -> {
                    Text(ReturnTexts.phase(b, null, en), Modifier.testTag("return-phase"), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Check, cancel and proceed are all disabled while returns.busy is set.
                        if (ReturnTexts.checkable(b)) OutlinedButton({ returns.check() }, Modifier.testTag("return-check"), !returns.busy) { Text(ReturnTexts.checkButton(en)) }
                        if (b.phase in ReturnBarrier.REQUESTING) {
                            OutlinedButton({ returns.cancel() }, Modifier.testTag("return-cancel"), !returns.busy) {
                                // The "prepared" phase is labelled as cancelling sign-in, and
                                // every other requesting phase as cancelling the return.
                                Text(if (b.phase == "prepared") ReturnTexts.cancelSignIn(en) else ReturnTexts.cancelReturn(en))
                            }
                        }
                        if (b.phase in ReturnBarrier.ADOPTED) Button({ returns.proceed() }, Modifier.testTag("return-proceed"), !returns.busy) { Text(ReturnTexts.proceed(en)) }
                    }
                }
                // A hidden receipt falls through to the entry branch, so the continue button comes
                // back after hide(r.op).
                r != null && !r.hidden -> {
                    Text(ReturnTexts.returned(en), Modifier.testTag("return-returned"))
                    if (r.empty) Text(ReturnTexts.emptyReturned(en), style = MaterialTheme.typography.bodySmall)
                    TextButton({ returns.hide(r.op) }, Modifier.testTag("return-hide")) { Text(ReturnTexts.later(en)) }
                }
                else -> {
                    // A problem code is shown as its entry text, or as the raw code when there is
                    // none, and it disables the continue button.
                    v.problem?.let { code ->
                        Text(ReturnTexts.entry(code, en) ?: code, Modifier.testTag("return-problem"), style = MaterialTheme.typography.bodySmall)
                    }
                    // The load runs in the composition's scope, so it is cancelled if the card
                    // leaves composition.
                    OutlinedButton({ scope.launch { returnEntryCardSheetLoad(g, sheet) } }, Modifier.testTag("return-open"), v.problem == null) {
                        Text(ReturnTexts.continueButton(en))
                    }
                }
            }
            // The outcome line is drawn under any branch whenever ReturnTexts.outcome gives text
            // for it.
            outcome?.let { ReturnTexts.outcome(it, en) }?.let { Text(it, Modifier.testTag("return-outcome"), style = MaterialTheme.typography.bodySmall) }
        }
    }
    /**
     * The availability state has no keys and lives inside this block, so each new opening of the
     * sheet loads availability again.
     */
    sheet.value?.let { shown ->
        val availability by produceState<Result<GoogleAvailability>?>(null) {
            value = withContext(Dispatchers.IO) { runCatching { rememberAvailabilityLoad(g) } }
        }
        // Dismissing, cancelling or confirming all clear sheet, which closes the dialog. Confirm
        // is enabled only with an audience and an activity.
        AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = ReturnUiLabels.`lambda$_1561944226`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // shown.mode "none" picks the other variant of the sheet text.
                    ReturnTexts.sheet(en, shown.mode == "none").forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    ReturnUiLabels.`lambda$903700560`(this)
                    OutlinedButton({ backup.value = true }, Modifier.testTag("return-backup"), content = ReturnUiLabels.`lambda$482794834`)
                    // null means still checking. A failure and an unavailable result each show
                    // error text, and an available result adds nothing.
                    when (val a = availability) {
                        null -> Text(ReturnTexts.checking(en), style = MaterialTheme.typography.bodySmall)
                        else -> if (a.isFailure) Text(ReturnTexts.availabilityUnknown(en), color = MaterialTheme.colorScheme.error)
                            else if (a.getOrNull()?.available != true) Text(ReturnTexts.unavailable(en), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                val audience = availability?.getOrNull()?.takeIf { it.available }?.serverClientId
                TextButton(
                    { sheet.value = null; if (activity != null && audience != null) returns.start(shown, audience, AndroidGoogleCredentials(activity)) },
                    Modifier.testTag("return-start"), audience != null && activity != null,
                ) { Text(ReturnTexts.continueButton(en)) }
            },
            dismissButton = { TextButton({ sheet.value = null }) { Text(ReturnTexts.cancel(en)) } },
        )
    }
    /**
     * BackupScreen is drawn alongside the card, and its close callback only resets the flag,
     * leaving the sheet as it was.
     */
    if (backup.value) BackupScreen(g, { backup.value = false })
}

/** Links a Google identity to the connected account so it can return on a new phone later. */
@Composable
fun GoogleLinkRow(g: PreviewGraph, owner: String, installation: String) {
    val en = english()
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val changes by g.returns.changes.collectAsState()
    // Resolved again when returns changes emit or when owner or installation change. It is null
    // until the first resolve, which shows as checking.
    val status by produceState<GoogleLinkStatus?>(null, changes, owner, installation) {
        value = withContext(Dispatchers.IO) { g.returns.linkStatus.resolve(owner, installation, g.returns.display) }
    }
    when (val s = status) {
        null -> Text(ReturnTexts.linkChecking(en), style = MaterialTheme.typography.bodySmall)
        is GoogleLinkStatus.Linked -> Text(ReturnTexts.linked(s.name, s.linkedAt.takeIf { it.isNotEmpty() }, en), Modifier.testTag("google-linked"))
        is GoogleLinkStatus.Unknown -> Text(ReturnTexts.linkUnknown(en), Modifier.testTag("google-unknown"), style = MaterialTheme.typography.bodySmall)
        GoogleLinkStatus.NotLinked -> OutlinedButton(
            {
                // Without an activity the click does nothing.
                activity ?: return@OutlinedButton
                scope.launch(Dispatchers.IO) {
                    // A failed availability call and an unavailable result both give a null
                    // audience, so link is skipped without any message.
                    val audience = runCatching { g.returns.engine.availability() }.getOrNull()?.takeIf { it.available }?.serverClientId
                    if (audience != null) g.returns.link(owner, installation, audience, AndroidGoogleCredentials(activity))
                }
            },
            Modifier.testTag("google-link"),
        ) { Text(ReturnTexts.linkButton(en)) }
    }
}
