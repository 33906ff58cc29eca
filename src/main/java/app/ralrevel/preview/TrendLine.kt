package app.ralrevel.preview

import androidx.compose.ui.graphics.Color
import java.time.Instant

/** A metric line: color, formatter, and the sampled data points split into segments. */
class TrendLine(
    val key: String,
    val label: String,
    val unit: String,
    val color: Color,
    val segments: List<List<Pair<Instant, Double>>>,
    val format: (Double) -> String = { Math.round(it).toString() },
    val invert: Boolean = false,
) {
    val samples: List<Pair<Instant, Double>> = segments.flatten()
    // With no samples, low and high fall back to 0.0.
    val low: Double = samples.minOfOrNull { it.second } ?: 0.0
    val high: Double = samples.maxOfOrNull { it.second } ?: 0.0
    // Unlike low and high, this is NaN when there are no samples.
    val average: Double get() = samples.map { it.second }.average()

    // For inverted metrics a lower value is better.
    val best: Double get() = if (invert) low else high
}
