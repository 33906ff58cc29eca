/*
 * Runs the local diary check, sending each step label to checkStep and the finished result to
 * report; any other exception sets checkFailed and leaves report untouched.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runDiagnosticsCheck(
    graph: PreviewGraph,
    checkStep: MutableState<String>,
    report: MutableState<LocalCheckReport?>,
    checkFailed: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    try {
        report.value = LocalDiaryCheck.run(graph) { checkStep.value = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        checkFailed.value = true
    } finally {
        // Cleared on every exit path.
        checking.value = false
    }
}
