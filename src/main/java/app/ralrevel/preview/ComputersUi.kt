/*
 * Shows a full-screen dialog that tells whether computers can be linked to this phone's diary.
 * While the screen is shown, it collects the change flows of the link, hold and store parts of the
 * graph. Each new value restarts the loading of an account view off the main thread. One chain of
 * checks on that view picks either the first reason that blocks linking or the devices section.
 * The activity status and the manual sync button stay visible below in every case.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ComputersScreen(graph: PreviewGraph, onAccount: () -> Unit, onClose: () -> Unit) {
    val english = english()
    // These three values are never shown; they serve only as keys for produceState below, so any
    // new emission from one of these flows starts a reload.
    val linkChange by graph.link.changes.collectAsState()
    val holdChange by graph.hold.changes.collectAsState()
    val storeChange by graph.store.changes.collectAsState()
    // The status is read on every recomposition and drawn below the divider, whether or not
    // linking is blocked.
    val status by graph.status.collectAsState()
    // Reload the account view off the main thread whenever one of the stores changes.
    val view by produceState<AccountView?>(null, linkChange, holdChange, storeChange) {
        // produceState keeps its last value while a restarted producer runs, so the progress bar
        // appears only before the first load finishes; after that, the old view stays visible
        // until the new one replaces it.
        value = withContext(Dispatchers.IO) { accountView(graph) }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // safeDrawingPadding keeps the content clear of the bars and cutouts, and imePadding
            // lifts it above the keyboard.
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                ScreenTopBar(tr("Компьютеры", "Computers"), onClose, testTag = "computers-back")
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)
                        .testTag("computers-page"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(tr("Компьютеры", "Computers"), style = MaterialTheme.typography.titleLarge)
                    Text(tr(
                        "Откройте RalreVel на компьютере и нажмите «Подключить телефон». Затем отсканируйте QR-код здесь.",
                        "Open RalreVel on the computer and press «Connect the phone». Then scan the QR code here.",
                    ))
                    // A delegated property cannot be smart-cast, so the view is copied into a
                    // local before the null checks.
                    val current = view
                    // Checks run top to bottom and the first match wins. For example, a view with
                    // linkLatched true and mode "none" shows the unreadable-record text, not the
                    // connect-an-account text. A null result means nothing blocks linking, and so
                    // does any mode not listed here.
                    val state = when {
                        current == null -> null
                        current.linkLatched -> tr(
                            "Запись подключения телефона сейчас не читается. Откройте «Аккаунт», чтобы повторить проверку.",
                            "The link record of the phone cannot be read now. Open «Account» to check again.",
                        )
                        current.ret != null -> tr(
                            "Идёт возврат прежнего аккаунта. Компьютеры станут доступны после его завершения.",
                            "An earlier account is being returned. Computers become available when it is finished.",
                        )
                        current.deletion?.holdClass != null -> tr(
                            "Аккаунт удаляется или удалён: компьютеры не подключаются.",
                            "The account is being deleted or is deleted: computers cannot be connected.",
                        )
                        current.legacy -> tr(
                            "Эта копия дневника создана до подключения устройств; компьютеры к ней не подключаются.",
                            "This diary copy was made before devices could be connected; computers cannot be connected to it.",
                        )
                        current.mode == "none" -> tr(
                            "Чтобы подключить компьютер, сначала подключите аккаунт RalreVel.",
                            "To connect a computer, connect a RalreVel account first.",
                        )
                        current.mode == "choose" -> tr(
                            "Аккаунт подключён. Выберите в нём, как начать дневник на этом телефоне — после этого можно подключить компьютер.",
                            "The account is connected. Choose in it how to start the diary on this phone — then a computer can be connected.",
                        )
                        current.mode == "revoked" -> tr(
                            "Телефон отключён от аккаунта: компьютеры недоступны.",
                            "The phone is disconnected from the account: computers are unavailable.",
                        )
                        else -> null
                    }
                    // There are three layouts: a progress bar while no view has loaded, a reason
                    // with a button to the account screen, or the devices section.
                    if (current == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else if (state != null) {
                        Text(state, Modifier.testTag("computers-reason"))
                        Button(
                            onClick = onAccount,
                            modifier = Modifier.fillMaxWidth().testTag("computers-account"),
                        ) { Text(tr("Открыть аккаунт", "Open account")) }
                    } else {
                        Column(Modifier.testTag("computers-connected"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Reached only when the view is loaded and no check in the chain above
                            // matched.
                            DevicesSection(graph, true)
                        }
                    }
                    HorizontalDivider()
                    Text(tr("Активность компьютеров", "Computer activity"), style = MaterialTheme.typography.titleMedium)
                    // The english flag, read once at the top of the composable, picks the language
                    // for the status text.
                    Text(
                        localizedStatus(status, english),
                        Modifier.testTag("computers-status"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The button calls graph.enqueue on every tap, with no check of the account
                    // state, so it also works while linking is blocked.
                    OutlinedButton(onClick = { graph.enqueue() }, modifier = Modifier.testTag("computers-sync")) {
                        Text(tr("Синхронизировать сейчас", "Synchronize now"))
                    }
                    Text(
                        tr(
                            "Новые записи появляются в ленте по времени на компьютере. Markdown-файл дня сохраняет программа RalreVel на компьютере в выбранную там папку.",
                            "New records appear on the feed by the time on the computer. The Markdown file of the day is saved by RalreVel on the computer into the folder chosen there.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
