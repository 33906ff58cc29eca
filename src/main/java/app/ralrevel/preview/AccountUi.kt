/*
 * Builds the account dialog and the linked-computers section from Compose state. AccountScreen
 * loads an AccountView on the IO dispatcher whenever the link, hold or store change flows emit or
 * its local stamp is bumped, and it shows one group of link actions chosen from the view. Every
 * account action goes through runLink, which keeps one call at a time with a shared busy flag,
 * records the failure text and then bumps the stamp, so the view reloads. DevicesSection keeps its
 * device list, a pending pairing and the rename and revoke targets in remembered state, and it
 * opens a dialog for each of them. rememberAccountHub routes the settings hub's three entries to
 * these screens through one string key.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Short local name for the object that holds the shared slot contents used throughout this file.
 */
private typealias Labels = AccountUiLabels

/** The text a failed link call shows: the server's code, else the exception's message. */
internal fun message(e: Exception): String = (e as? HttpFault)?.code ?: e.message ?: e.javaClass.simpleName

/** Runs [block] once at a time in [scope]; a failure lands in [error], [done] runs at the end. */
private fun runLink(scope: CoroutineScope, busy: androidx.compose.runtime.MutableState<Boolean>,
                    error: androidx.compose.runtime.MutableState<String?>, done: () -> Unit, block: suspend () -> Unit) {
    // The check and the flag are set before the coroutine starts, so a second tap that arrives
    // before the first call finishes returns here instead of starting a parallel call.
    if (busy.value) return
    busy.value = true
    // Clears the previous failure, so the error line only ever shows the outcome of the latest
    // attempt.
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the composition stops the call instead of being
            // reported as an error text.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes text through message, with an HttpFault's code taking
            // priority, and nothing propagates out of the launch.
            error.value = message(e)
        } finally {
            // This runs on success, failure and cancellation alike: busy is released first and
            // then done fires. In AccountScreen, done bumps the stamp, so the view reloads even
            // after a failed call.
            busy.value = false
            done()
        }
    }
}

/** Account: connect the phone, choose how the diary starts, computers, copies, return and deletion. */
@Composable
fun AccountScreen(graph: PreviewGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each collected value is used only as a produceState key, so any emission from the link, hold
    // or store change flows restarts the view load.
    val linkChange by graph.link.changes.collectAsState()
    val holdChange by graph.hold.changes.collectAsState()
    val storeChange by graph.store.changes.collectAsState()
    // Local reload counter. It is bumped after every runLink call and by the refresh button, and
    // only changes in its value matter.
    val stamp = remember { mutableIntStateOf(0) }
    // busy and error are shared by all account actions, so one running action disables every
    // action button.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // One flag per sub-screen. Each flag is read after the Dialog block and cleared by that
    // screen's close callback.
    val computers = remember { mutableStateOf(false) }
    val backup = remember { mutableStateOf(false) }
    val replace = remember { mutableStateOf(false) }
    val restore = remember { mutableStateOf(false) }
    val deletion = remember { mutableStateOf(false) }
    // produceState remembers its state without keys, so when a key changes the previous view stays
    // on screen until the new load finishes. Null is seen only before the first load completes.
    val view by produceState<AccountView?>(null, linkChange, holdChange, storeChange, stamp.intValue) {
        value = withContext(Dispatchers.IO) { loadAccountView(graph) }
    }
    // act binds runLink to this screen's busy and error state and to a stamp bump. As a result,
    // every button below disables itself while a call runs and reloads the view when the call
    // ends.
    fun act(block: suspend () -> Unit) = runLink(scope, busy, error, { stamp.intValue++ }, block)
    // With usePlatformDefaultWidth and decorFitsSystemWindows both false, the dialog covers the
    // whole window. The insets are then applied inside by safeDrawingPadding and imePadding.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                TopAppBar(
                    title = { Text(tr("Аккаунт", "Account")) },
                    navigationIcon = { IconButton(onClose, Modifier.testTag("account-back"), content = Labels.`lambda$-1379664215`) },
                    actions = { IconButton({ stamp.intValue++ }, Modifier.testTag("account-refresh"), content = Labels.`lambda$343375634`) },
                )
                // weight(1f) gives the scrolling body whatever height the top bar leaves.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp).testTag("account-page"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val v = view
                    // Null only until the first load returns.
                    if (v == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        Text(accountModeText(v), Modifier.testTag("account-mode"), style = MaterialTheme.typography.titleMedium)
                        v.owner?.let { Text(tr("ID аккаунта: ", "Account ID: ") + it, Modifier.testTag("account-owner"), style = MaterialTheme.typography.bodySmall) }
                        // The linking row appears only when both the owner and the installation
                        // are known and the mode is new or restore.
                        if (v.owner != null && v.installation != null && v.mode in setOf("new", "restore")) GoogleLinkRow(graph, v.owner, v.installation)
                        // At most one action group is shown. A latched link record wins over every
                        // mode, so recheck is offered whatever the mode says. Modes not listed
                        // here, such as new, revoked or restore once ready, show no action.
                        when {
                            v.linkLatched -> Button({ act { recheckLinkInBackground(graph) } }, Modifier.testTag("account-recheck"), !busy.value, content = Labels.`lambda$-706545802`)
                            v.mode == "none" -> Button({ act { connectInBackground(graph) } }, Modifier.fillMaxWidth().testTag("account-connect"), !busy.value) {
                                Text(tr("Подключить аккаунт", "Connect the account"))
                            }
                            // Both starts go through act, so both buttons disable together while
                            // either one is running.
                            v.mode == "choose" -> {
                                Button({ act { chooseNewThenEnqueue(graph) } }, Modifier.fillMaxWidth().testTag("account-new"), !busy.value, content = Labels.`lambda$1577724169`)
                                OutlinedButton({ act { restoreWaitAndEnqueue(graph) } }, Modifier.fillMaxWidth().testTag("account-restore"), !busy.value, content = Labels.`lambda$1169201970`)
                            }
                            // While a restore is not yet ready, the user can abandon it and start
                            // a new diary instead.
                            v.mode == "restore" && !v.ready ->
                                OutlinedButton({ act { enqueueAfterChoosingNew(graph) } }, Modifier.fillMaxWidth().testTag("account-new-instead"), !busy.value, content = Labels.`lambda$1937365857`)
                        }
                        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                        error.value?.let { Text(it, Modifier.testTag("account-error"), color = MaterialTheme.colorScheme.error) }
                        // Opens ComputersScreen through the computers flag rather than navigating.
                        Surface(onClick = { computers.value = true }, modifier = Modifier.testTag("account-computers")) {
                            Labels.`lambda$-107889187`()
                        }
                        OutlinedButton({ backup.value = true }, Modifier.fillMaxWidth().testTag("account-backup")) { Text(tr("Резервная копия", "Backup copy")) }
                        // Restore from a copy stays reachable in restore mode, and also in any
                        // other mode while restoreActive is set.
                        if (v.mode == "restore" || v.restoreActive) OutlinedButton({ restore.value = true }, Modifier.fillMaxWidth().testTag("account-restore-copy")) { Text(tr("Восстановить из копии", "Restore from a copy")) }
                        ReplaceEntry(graph) { replace.value = true }
                        ReturnEntryCard(graph)
                        DeletionEntryCard(graph) { deletion.value = true }
                    }
                }
            }
        }
    }
    // The sub-screens are composed outside the Dialog content, each for as long as its flag is
    // true. Both callbacks given to ComputersScreen only clear the flag, which returns to the
    // account page.
    if (computers.value) ComputersScreen(graph, { computers.value = false }, { computers.value = false })
    if (backup.value) BackupScreen(graph, { backup.value = false })
    if (restore.value) RestoreScreen(graph) { restore.value = false }
    if (replace.value) ReplaceScreen(graph) { replace.value = false }
    if (deletion.value) AccountDeletionScreen(graph) { deletion.value = false }
}

/** One line for the link state the account is in. */
@Composable
private fun accountModeText(v: AccountView): String = when {
    // Branch order matters: linkLatched is tested before mode, and return_ modes are matched by
    // prefix only after the exact modes. An unrecognised mode falls through to the last line.
    v.linkLatched -> tr("Запись подключения не читается.", "The link record cannot be read.")
    v.mode == "none" -> tr("Телефон не подключён к аккаунту.", "The phone is not connected to an account.")
    v.mode == "choose" -> tr("Аккаунт подключён. Как начать дневник на этом телефоне?", "The account is connected. How should the diary start on this phone?")
    v.mode == "new" -> tr("Подключён: новый дневник.", "Connected: new diary.")
    v.mode == "restore" -> tr("Подключён: восстановление дневника.", "Connected: restoring the diary.")
    // The revoked reason is appended in parentheses only when present, so a reason X reads as the
    // revoked sentence followed by " (X)".
    v.mode == "revoked" -> tr("Телефон отключён от аккаунта.", "The phone is disconnected from the account.") + (v.revokedReason?.let { " ($it)" } ?: "")
    v.mode == "account_deleted" -> DeletionTexts.localMode(english())
    v.mode == "deletion_pending" -> DeletionTexts.pending(english())
    // Any mode that starts with return_ is handed whole to ReturnTexts.hold.
    v.mode.startsWith("return_") -> ReturnTexts.hold(v.mode, english())
    else -> tr("Состояние подключения не распознано.", "The state of the link is not recognised.")
}

/** A pairing failure in words; other failures show as they came. */
@Composable
private fun pairingError(code: String): String = when (code) {
    "qr_invalid" -> tr("Это не QR-код подключения компьютера.", "This is not a computer pairing QR code.")
    "forbidden" -> tr("Код подтверждения не подходит: покажите на компьютере новый QR-код.", "The approval code does not match: show a new QR code on the computer.")
    "pairing_missing", "pairing_expired" -> tr("Запрос подключения не найден или истёк: покажите на компьютере новый QR-код.", "The pairing request is unknown or has expired: show a new QR code on the computer.")
    "pairing_taken" -> tr("Этот компьютер подключён к другому аккаунту.", "This computer is paired with another account.")
    else -> code
}

/** Linked computers: pairing by QR (scanned or pasted), names and disconnecting. */
@Composable
fun DevicesSection(graph: PreviewGraph, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Device records stay as raw JSONObjects read with opt calls. A missing deviceId or name
    // therefore reads as an empty string, and a missing revoked field reads as false.
    val devices = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pasted = remember { mutableStateOf("") }
    val pairing = remember { mutableStateOf(false) }
    // Holds the parsed payload together with the server's inspection result. A non-null value
    // opens the approval dialog.
    val pending = remember { mutableStateOf<Pair<PairingPayload, JSONObject>?>(null) }
    val revoking = remember { mutableStateOf<JSONObject?>(null) }
    val rename = remember { mutableStateOf<JSONObject?>(null) }
    val renameText = remember { mutableStateOf("") }
    // Passed to commitRename. A change to it re-runs the settings load, which refreshes the local
    // computer names.
    val namesStamp = remember { mutableIntStateOf(0) }
    // Null while loading or when loadSettingsOrNull returns null, and that null is what
    // ComputerNames.of receives.
    val settings by produceState<SettingsEditor?>(null, namesStamp.intValue) { value = withContext(Dispatchers.IO) { loadSettingsOrNull(graph) } }
    // The Unit key loads the device list once, when the section enters composition, and not again
    // on recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { reload(scope, graph, devices, error) }
    // Parsing runs synchronously before busy is set. Malformed text therefore reports the
    // exception's message without starting a network call, and a tap made while busy is ignored.
    fun inspect(text: String) {
        if (busy.value) return
        error.value = null
        val payload = try { PairingPayload.parse(text) } catch (e: IllegalArgumentException) { error.value = message(e); return }
        busy.value = true
        scope.launch {
            try {
                // pending is set only when the inspection succeeds. The pair keeps the payload for
                // the approval step.
                pending.value = payload to withContext(Dispatchers.IO) { inspectDevice(graph, payload) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = message(e)
            } finally {
                // Unlike runLink, nothing is reloaded here. Only the busy flag is released.
                busy.value = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().testTag("devices"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        devices.value.forEach { d ->
            val id = d.optString("deviceId")
            // A local name from settings takes priority over the server's name.
            val name = ComputerNames.of(settings, id) ?: d.optString("name")
            Row(Modifier.fillMaxWidth().testTag("device-$id"), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name, Modifier.testTag("device-name"))
                    if (d.optBoolean("revoked")) Text(tr("отключён", "disconnected"), style = MaterialTheme.typography.bodySmall)
                }
                // Revoked computers keep their row but lose both actions.
                if (!d.optBoolean("revoked")) {
                    // The rename field starts from the local name only. It is therefore empty when
                    // no local name is set, even though the row shows the server name.
                    IconButton({ renameText.value = ComputerNames.of(settings, id).orEmpty(); rename.value = d }, Modifier.testTag("device-rename"), content = Labels.`lambda$1722867663`)
                    // Revoke follows the section's enabled flag, while rename is always available.
                    IconButton({ revoking.value = d }, Modifier.testTag("device-revoke"), enabled, content = Labels.`lambda$307884240`)
                }
            }
        }
        // Every error passes through pairingError, not only pairing errors. Codes it does not know
        // are shown unchanged.
        error.value?.let { Text(pairingError(it), Modifier.testTag("devices-error"), color = MaterialTheme.colorScheme.error) }
        // Toggles the pairing area open and closed.
        Button({ pairing.value = !pairing.value }, Modifier.fillMaxWidth().testTag("pair-open"), enabled, content = Labels.`lambda$227821502`)
        if (pairing.value) {
            val unavailable = tr("Камера недоступна: вставьте данные QR-кода.", "The camera is unavailable: paste the QR code data.")
            // A scanned result is copied into the text field and inspected at once. The second
            // callback reports the camera as unavailable.
            OutlinedButton({ QrScanner.scan(context, { pasted.value = it; inspect(it) }, { error.value = unavailable }) },
                Modifier.fillMaxWidth().testTag("pair-scan"), enabled && !busy.value, content = Labels.`lambda$-66276729`)
            OutlinedTextField(pasted.value, { pasted.value = it }, Modifier.fillMaxWidth().testTag("pair-text"), label = Labels.`lambda$-1977990131`)
            // Checking needs non-blank text and no running call.
            OutlinedButton({ inspect(pasted.value) }, Modifier.testTag("pair-check"), enabled && !busy.value && pasted.value.isNotBlank(), content = Labels.`lambda$2112055653`)
        }
        TextButton({ reload(scope, graph, devices, error) }, Modifier.testTag("devices-reload"), content = Labels.`lambda$-1041511703`)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // The title falls back to a generic word when the result has no computer name. Approve sets
    // busy before launching pairPart, which receives pending, pasted, devices, error and busy.
    pending.value?.let { pair ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(pair.second.optJSONObject("computer")?.optString("name") ?: tr("Компьютер", "Computer")) },
            text = {
                val state = when (pair.second.optString("state")) {
                    "pending" -> tr("Компьютер ждёт подтверждения с этого телефона.", "The computer is waiting for approval from this phone.")
                    "approved" -> tr("Компьютер уже подключён.", "The computer is already connected.")
                    else -> tr("Состояние запроса не распознано.", "The state of the request is not recognised.")
                }
                Text(state, Modifier.testTag("pair-state"))
            },
            confirmButton = {
                TextButton({ busy.value = true; scope.launch { pairPart(graph, pair, pending, pasted, scope, devices, error, busy) } },
                    Modifier.testTag("pair-approve"), !busy.value, content = Labels.`lambda$-1920198769`)
            },
            dismissButton = { TextButton({ pending.value = null }, content = Labels.`lambda$836091484`) },
        )
    }
    // The confirm button closes the dialog before the launched call starts, and only the device id
    // is passed on.
    revoking.value?.let { d ->
        AlertDialog(
            onDismissRequest = { revoking.value = null },
            title = Labels.`lambda$-558162981`,
            text = { Text(ComputerNames.of(settings, d.optString("deviceId")) ?: d.optString("name")) },
            confirmButton = {
                TextButton({ revoking.value = null; scope.launch { loadDevices(scope, graph, d.optString("deviceId"), devices, error) } },
                    Modifier.testTag("device-revoke-confirm"), content = Labels.`lambda$395173314`)
            },
            dismissButton = { TextButton({ revoking.value = null }, content = Labels.`lambda$-1329435008`) },
        )
    }
    // The title shows the server name. Save does not clear rename itself; it hands rename,
    // namesStamp and error to commitRename.
    rename.value?.let { d ->
        AlertDialog(
            onDismissRequest = { rename.value = null },
            title = { Text(d.optString("name")) },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, Modifier.testTag("device-rename-text"), label = Labels.`lambda$-396767182`) },
            confirmButton = {
                TextButton({ scope.launch { commitRename(graph, d.optString("deviceId"), renameText, rename, namesStamp, error) } },
                    Modifier.testTag("device-rename-save"), content = Labels.`lambda$1727127513`)
            },
            dismissButton = { TextButton({ rename.value = null }, content = Labels.`lambda$-1997567977`) },
        )
    }
}

/** The settings hub's account, computers and backup entries, with the screens they open. */
@Composable
internal fun rememberAccountHub(graph: PreviewGraph, hub: SettingsHub): SettingsHub {
    // One key selects at most one screen, and null shows none.
    val open = remember { mutableStateOf<String?>(null) }
    // Back from ComputersScreen returns to the account screen, while its other callback closes
    // everything.
    when (open.value) {
        "account" -> AccountScreen(graph) { open.value = null }
        "computers" -> ComputersScreen(graph, { open.value = "account" }, { open.value = null })
        "backup" -> BackupScreen(graph) { open.value = null }
    }
    // Returns a copy of hub with only the three entry callbacks replaced.
    return hub.copy(onAccount = { open.value = "account" }, onComputers = { open.value = "computers" }, onBackup = { open.value = "backup" })
}
