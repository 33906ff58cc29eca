/*
 * Turns a tap on the timeline into a whole-minute Instant inside the scale's range and hands it to
 * the current add callback, read from State at tap time so later callback changes apply without
 * restarting gesture detection.
 */
package app.ralrevel.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Timeline tap gesture: rounds the tapped time to the nearest minute, clamps it to the scale and passes it to the add callback. */
internal class DayTimelinePointerHandler(val scale: TimelineScale, val addDelegate: State<((Instant) -> Unit)?>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { off -> onTapAt(scale, this, addDelegate, off) })
    }

    private fun onTapAt(
        scale: TimelineScale,
        scope: PointerInputScope,
        addDelegate: State<((Instant) -> Unit)?>,
        off: Offset,
    ) {
        // Adding 30 seconds before truncating rounds to the nearest minute: 10:14:29 becomes
        // 10:14, 10:14:31 becomes 10:15.
        val wall = scale.timeAt(with(scope) { off.y.toDp() }.value).plusSeconds(30).truncatedTo(ChronoUnit.MINUTES)
        // Taking one nanosecond off first keeps an end of 11:00 from selecting 11:00 itself,
        // giving 10:59.
        val minuteEnd = scale.end.minusNanos(1).truncatedTo(ChronoUnit.MINUTES)
        // When start lies past minuteEnd, coerceIn would otherwise throw on an empty range.
        val safeEnd = maxOf(scale.start, minuteEnd)
        addDelegate.value?.invoke(wall.coerceIn(scale.start, safeEnd))
    }
}
