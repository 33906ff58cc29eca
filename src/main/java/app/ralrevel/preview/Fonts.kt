package app.ralrevel.preview

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The app's text face, used by the goal and timeline screens. */
val Onest = FontFamily(Font(R.font.onest))
// Both spellings are used; the JVM name keeps the two getters apart.
@get:JvmName("getOnestFamily")
val onest = Onest

/** Monospaced face for times and dates. */
val TimeFont = FontFamily(Font(R.font.jetbrains_mono_medium))
