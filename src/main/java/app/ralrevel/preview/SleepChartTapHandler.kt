/*
 * Converts a tap on the sleep chart into an instant written to cursorState, scaling the tap's x
 * position across span milliseconds from start.
 */
package app.ralrevel.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.Instant

internal class SleepChartTapHandler(
    private val start: Instant,
    private val span: Long,
    private val cursorState: MutableState<Instant?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            // Map the tap's horizontal position onto the charted time span
            val milliseconds = (offset.x / size.width * span).toLong().coerceIn(0, span - 1)
            cursorState.value = start.plusMillis(milliseconds)
        }
    }
}
