/*
 * Groups the colours, outline string and stroke width for painting one entry.
 */
package app.ralrevel.preview

import androidx.compose.ui.graphics.Color

data class EntryPaint(
    val accent: Color,
    val fill: Color,
    val text: Color,
    val caption: Color,
    val outline: String,
    val width: Float
)
