package app.ralrevel.preview

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A story slide's [accent] and [tint] colors and its [icon]. */
data class StoryColors(val accent: Color, val tint: Color, val icon: ImageVector)
