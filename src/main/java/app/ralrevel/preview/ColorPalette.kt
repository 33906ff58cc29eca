/*
 * Provides a Compose colour picker made of a saturation/brightness field and a hue strip, each
 * reporting a new packed ARGB Long through onSelect. The incoming colour is split into HSV once
 * per value, while the hue lives in local state so it survives colours that carry none. Touches
 * from paletteTouch and the accessibility actions both rebuild the colour through argb, which
 * clamps every component. Markers are drawn from the colour parameter, so they only move once the
 * caller passes the selected value back in.
 */
package app.ralrevel.preview

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * toInt keeps the low 32 bits as an ARGB int, and the array receives hue in 0..360 and saturation
 * and value in 0..1.
 */
private fun hsv(color: Long): FloatArray {
    val value = FloatArray(3)
    AndroidColor.colorToHSV(color.toInt(), value)
    return value
}

/**
 * Clamping lets drags past an edge and the ±0.1 accessibility steps stop at the limits; the mask
 * keeps the Long unsigned, so opaque red (-65536 as an Int) becomes 0xFFFF0000.
 */
private fun argb(hue: Float, saturation: Float, brightness: Float): Long =
    AndroidColor.HSVToColor(
        floatArrayOf(
            hue.coerceIn(0f, 360f),
            saturation.coerceIn(0f, 1f),
            brightness.coerceIn(0f, 1f)
        )
    ).toLong() and 0xffffffffL

@Composable
fun ColorPalette(color: Long, onSelect: (Long) -> Unit) {
    val english = english()
    val hsv = remember(color) { hsv(color) }
    // Seeded only on first composition; later colours update it through the effect below.
    var hue by remember { mutableFloatStateOf(hsv[0]) }
    // Gray and black have no meaningful hue, so the last chosen one is kept for them.
    LaunchedEffect(color) { if (hsv[1] > 0f && hsv[2] > 0f) hue = hsv[0] }
    val saturation = hsv[1]
    val brightness = hsv[2]
    // rememberUpdatedState is needed because pointerInput(Unit) in paletteTouch never restarts, so
    // its gesture code must read the latest lambda and hue through this state.
    val selectField by rememberUpdatedState { position: Offset, size: IntSize ->
        onSelect(
            argb(
                hue,
                position.x / size.width.coerceAtLeast(1),
                1f - position.y / size.height.coerceAtLeast(1)
            )
        )
    }
    val selectHue by rememberUpdatedState { position: Offset, size: IntSize ->
        hue = (position.x / size.width.coerceAtLeast(1) * 360f).coerceIn(0f, 360f)
        // Saturation and brightness come from the current colour, so only the hue changes.
        onSelect(argb(hue, saturation, brightness))
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(176.dp)
                .clip(RoundedCornerShape(10.dp))
                .testTag("color-field")
                .paletteTouch { position, size -> selectField(position, size) }
                .semantics {
                    contentDescription = label(english, "Палитра цвета", "Colour palette")
                    customActions = listOf(
                        CustomAccessibilityAction(label(english, "Светлее", "Lighter")) {
                            // At brightness 1 this reports the same colour again, because argb
                            // clamps the sum.
                            onSelect(argb(hue, saturation, (brightness + 0.1f))); true
                        },
                        CustomAccessibilityAction(label(english, "Темнее", "Darker")) {
                            onSelect(argb(hue, saturation, (brightness - 0.1f))); true
                        },
                        CustomAccessibilityAction(label(english, "Насыщеннее", "More saturated")) {
                            onSelect(argb(hue, (saturation + 0.1f), brightness)); true
                        },
                        CustomAccessibilityAction(label(english, "Бледнее", "Less saturated")) {
                            onSelect(argb(hue, (saturation - 0.1f), brightness)); true
                        }
                    )
                }
        ) {
            // A white-to-pure-hue horizontal gradient, overlaid by a transparent-to-black vertical
            // one, makes x read as saturation and y as darkness, matching selectField.
            drawRect(
                Brush.horizontalGradient(
                    listOf(
                        Color.White,
                        Color(argb(hue, 1f, 1f))
                    )
                )
            )
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            // Inverse of the selectField mapping, so the ring sits where that colour would be
            // picked.
            val center = Offset(
                size.width * saturation,
                size.height * (1f - brightness)
            )
            drawCircle(Color.Black, radius = 7.dp.toPx(), center = center, style = Stroke(3.dp.toPx()))
            drawCircle(Color.White, radius = 7.dp.toPx(), center = center, style = Stroke(1.5f.dp.toPx()))
        }
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .testTag("color-hue")
                .paletteTouch { position, size -> selectHue(position, size) }
                .semantics {
                    contentDescription = label(english, "Оттенок", "Hue")
                    // Exposes hue as a 0..360 range so accessibility services can read and set it
                    // like a slider.
                    progressBarRangeInfo = ProgressBarRangeInfo(hue, 0f..360f)
                    setProgress { value ->
                        hue = value.coerceIn(0f, 360f)
                        onSelect(argb(hue, saturation, brightness))
                        true
                    }
                }
        ) {
            drawRect(
                Brush.horizontalGradient((0..6).map { Color(argb(it * 60f, 1f, 1f)) })
            )
            val x = hue / 360f * size.width
            drawLine(Color.Black, Offset(x, 0f), Offset(x, size.height), 4.dp.toPx())
            drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
        }
    }
}

/**
 * Each gesture reports its down position at once and then every drag move; consuming them keeps
 * parent handlers from also acting on them. size is the node's current size, passed so callers can
 * normalise positions.
 */
private fun Modifier.paletteTouch(onSelect: (Offset, IntSize) -> Unit): Modifier =
    pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            onSelect(down.position, size)
            down.consume()
            drag(down.id) {
                onSelect(it.position, size)
                it.consume()
            }
        }
    }

/**
 * Chooses the English or Russian text according to the flag.
 */
private fun label(english: Boolean, russian: String, englishText: String) =
    if (english) englishText else russian
