package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

// Content of the Markdown sync bottom sheet.
@Composable
private fun ColumnScope.syncSheetContent(
    date: LocalDate,
    gdriveState: String?,
    gdriveSynced: Boolean,
    view: DayView?,
    onOpenDevices: () -> Unit,
    graph: PreviewGraph,
    accountLinked: State<Boolean?>,
) {
    // Only the start, end and bottom are padded, and spacedBy puts a 12 dp gap between each pair
    // of children, not before the first one.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                .testTag("sync-sheet"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The date is interpolated through LocalDate.toString, so it appears in ISO form,
        // year-month-day.
        Text("Markdown · $date", style = MaterialTheme.typography.titleLarge)
        // tr takes the Russian text first and the English second; every call here keeps that
        // order.
        Text(
            tr(
                "Файл обновляется в течение дня. Поздние записи и правки тоже попадут на компьютер.",
                "The file is updated during the day. Late entries and edits reach the computer too.",
            ),
        )
        // Only an explicit false shows the connect prompt; null (status not known yet) is treated
        // like true and hides it, so the prompt does not flash while the value loads.
        if (syncSheetStatus(accountLinked) == false) {
            Text(
                tr(
                    "Подключите аккаунт и компьютер, чтобы сохранять дневник в выбранную папку.",
                    "Connect an account and a computer to save the diary into a chosen folder.",
                ),
            )
        }
        // The status text is built from both values together; changing one without the other
        // changes the message.
        val status = localizedStatus(gdriveState, gdriveSynced)
        // The test tag is the key UI tests use to find this node; renaming it breaks those
        // lookups.
        Text(status, Modifier.testTag("sync-status"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With no view, the readiness line is left out entirely rather than shown as not ready.
        if (view != null) {
            val ready =
                if (view.filesReady) {
                    tr(
                        "Данные и фотографии этого дня доступны офлайн.",
                        "This day's data and photos are available offline.",
                    )
                } else {
                    tr(
                        "Восстановление или фотографии ещё не завершены.",
                        "Restore or photos are not complete yet.",
                    )
                }
            // The colour is chosen from the same filesReady flag as the text above, so primary
            // always goes with the offline-ready message and error with the incomplete one.
            Text(
                ready,
                color =
                    if (view.filesReady) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
            )
        }
        TextButton(onClick = onOpenDevices, modifier = Modifier.testTag("sync-devices")) {
            Text(tr("Устройства", "Devices"))
        }
        // The button's own click does nothing but call graph.enqueue(); the sheet does not wait
        // for a result or change its text afterwards.
        Button(onClick = { graph.enqueue() }, modifier = Modifier.fillMaxWidth().testTag("sync-now")) {
            Text(tr("Синхронизировать сейчас", "Sync now"))
        }
        Text(
            tr(
                "Файл формирует сервер из вашего дневника, а сохраняет программа RalreVel на компьютере: в ней выберите папку для Markdown, там же видно состояние файла. Ручные правки файла не импортируются.",
                "The server makes the file from your diary and RalreVel on the computer saves it: choose the Markdown folder there, the state of the file is shown there too. Manual edits of the file are not imported.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

fun windowReadError(): String =
    "Не удалось определить границы дня. Сохранённые данные и черновик не изменены. Откройте редактор границ для исправления."

/**
 * Each helper below only reads or writes the holder it is given; Int and Long holders go through
 * intValue and longValue so the number is not boxed.
 */
private fun readString2(state: State<String>): String = state.value

private fun setLocalDate5(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }

private fun setLocalDate8(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }

private fun setDayView11(state: MutableState<DayView?>, view: DayView?) { state.value = view }

private fun setString17(state: MutableState<String>, value: String) { state.value = value }

private fun setString26(state: MutableState<String>, value: String) { state.value = value }

private fun setString63(state: MutableState<String>, value: String) { state.value = value }

private fun setString66(state: MutableState<String>, value: String) { state.value = value }

private fun setString78(state: MutableState<String>, value: String) { state.value = value }

private fun setString87(state: MutableState<String>, value: String) { state.value = value }

private fun setString90(state: MutableState<String>, value: String) { state.value = value }

private fun setInt102(state: MutableIntState, value: Int) { state.intValue = value }

private fun setInt105(state: MutableIntState, value: Int) { state.intValue = value }

private fun setString111(state: MutableState<String>, value: String) { state.value = value }

private fun setString114(state: MutableState<String>, value: String) { state.value = value }

private fun setLong117(state: MutableLongState, value: Long) { state.longValue = value }

private fun setString120(state: MutableState<String>, value: String) { state.value = value }

private fun setString123(state: MutableState<String>, value: String) { state.value = value }

private fun setEntriesPair126(
    state: MutableState<Pair<String?, List<DayEntry>>?>,
    value: Pair<String?, List<DayEntry>>?,
) { state.value = value }

private fun setDayEntry129(state: MutableState<DayEntry?>, value: DayEntry?) { state.value = value }

private fun setDayEntry132(state: MutableState<DayEntry?>, value: DayEntry?) { state.value = value }

private fun setString135(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString142(state: MutableState<String>, value: String) { state.value = value }

private fun readLong143(state: State<Long>): Long = state.value

private fun readBoolean145(state: State<Boolean?>): Boolean? = state.value

private fun setString151(state: MutableState<String>, value: String) { state.value = value }

private fun setString154(state: MutableState<String>, value: String) { state.value = value }

private fun setString157(state: MutableState<String>, value: String) { state.value = value }

private fun setString160(state: MutableState<String>, value: String) { state.value = value }

private fun readBoolean165(state: State<Boolean>): Boolean = state.value

private fun setString171(state: MutableState<String>, value: String) { state.value = value }

private fun setString174(state: MutableState<String>, value: String) { state.value = value }

private fun setInt178(state: MutableIntState, value: Int) { state.intValue = value }

private fun setInt184(state: MutableIntState, value: Int) { state.intValue = value }

private fun setString187(state: MutableState<String>, value: String) { state.value = value }

private fun setString190(state: MutableState<String>, value: String) { state.value = value }

private fun setString196(state: MutableState<String>, value: String) { state.value = value }

private fun readLong199(state: State<Long>): Long = state.value

private fun setSet205(state: MutableState<Set<LocalDate>>, value: Set<LocalDate>) { state.value = value }

private fun setInt214(state: MutableIntState, value: Int) { state.intValue = value }

private fun readEntries257(state: State<List<DayEntry>?>): List<DayEntry>? = state.value

private fun setInstant2(state: MutableState<Instant?>, value: Instant?) { state.value = value }

/**
 * Passes null through unchanged so the caller can tell "not known" from "not linked".
 */
private fun syncSheetStatus(state: State<Boolean?>): Boolean? = state.value
