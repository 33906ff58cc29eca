/*
 * Maps a tap on the weight chart to the nearest point and reports that point's id. Nothing is
 * reported when points is empty.
 */
package app.ralrevel.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import java.time.Duration
import java.time.Instant

import kotlin.math.abs

internal class WeightHistoryTapHandler(
    private val points: List<MeasurementSummary>,
    private val from: Instant,
    private val span: Float,
    private val onSelect: (String) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            points.minByOrNull {
                // A point's position is its milliseconds after from divided by span. This is
                // compared with the tap's fraction of the width, so with span 1000 a point 500 ms
                // in sits at 0.5 and matches a tap at mid-width.
                abs(
                    Duration.between(from, it.effectiveAt).toMillis() / span -
                        tap.x / size.width,
                )
            }?.let { onSelect(it.id) }
        }
    }
}
