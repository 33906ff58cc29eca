package app.ralrevel.preview

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** True while the day screens are drawn in the dark palette. */
val LocalDayDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** True while the diary has no account link, so changes stay on this phone. */
val LocalDiaryLocalOnly: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Author fields report their validity here by field key; a form saves only when all are true. */
val LocalAuthorValidity: ProvidableCompositionLocal<MutableMap<String, Boolean>> =
    staticCompositionLocalOf { mutableMapOf() }

// The lower-case twin reads the same local as LocalPreviewPreferences.
internal val localPreviewPreferences: ProvidableCompositionLocal<PreviewPreferences> get() = LocalPreviewPreferences

/** Ink colours of the current palette. */
data class PreviewInk(val TextPri: Color, val TextSec: Color, val MutedInk: Color)

val LightInk = PreviewInk(TextPri = Color(0xFF1C2B24), TextSec = Color(0xFF4A5A51), MutedInk = Color(0xFF7A867F))

/** The app's dark palette. */
object RalrevelDark {
    val Background = Color(0xFF0F2E20)
    val Surface = Color(0xFF163A2A)
    val Primary = Color(0xFFCFE9D6)
    val Ink = Color(0xFFECF1E9)
    val MutedInk = Color(0xFFB2BBB2)
    val ink = PreviewInk(TextPri = Ink, TextSec = Color(0xFFCFD8CF), MutedInk = MutedInk)
}

val LocalPreviewInk: ProvidableCompositionLocal<PreviewInk> = staticCompositionLocalOf { LightInk }

private val LightScheme = lightColorScheme(
    primary = Color(0xFF287D67),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCFE9D6),
    onPrimaryContainer = Color(0xFF0F2E20),
    secondary = Color(0xFF2D5341),
    secondaryContainer = Color(0xFFE7F1E8),
    background = Color(0xFFF7F7F2),
    onBackground = LightInk.TextPri,
    surface = Color(0xFFF7F7F2),
    onSurface = LightInk.TextPri,
    surfaceVariant = Color(0xFFE7F1E8),
    onSurfaceVariant = LightInk.TextSec,
    outlineVariant = Color(0xFFC9D3C8),
)

private val DarkScheme = darkColorScheme(
    primary = RalrevelDark.Primary,
    onPrimary = RalrevelDark.Background,
    primaryContainer = Color(0xFF24493A),
    onPrimaryContainer = RalrevelDark.Ink,
    secondary = Color(0xFF6196A6),
    secondaryContainer = Color(0xFF2D5341),
    background = RalrevelDark.Background,
    onBackground = RalrevelDark.Ink,
    surface = RalrevelDark.Surface,
    onSurface = RalrevelDark.Ink,
    surfaceVariant = Color(0xFF24493A),
    onSurfaceVariant = RalrevelDark.MutedInk,
    outlineVariant = Color(0xFF2D5341),
)

/**
 * Root theme: the preferences' theme mode ("DARK", "LIGHT", otherwise the system's) picks the
 * palette. The preferences are read again after every store change, so settings apply at once.
 */
@Composable
fun PreviewTheme(graph: PreviewGraph, prefs: PreviewPreferences?, content: @Composable () -> Unit) {
    val changes by graph.store.changes.collectAsState()
    val preferences by produceState(prefs ?: PreviewPreferences(), changes) {
        runCatching { withContext(Dispatchers.IO) { PreviewPreferences(graph.settings.load().body) } }
            .onSuccess { value = it }
    }
    val localOnly by produceState(true, changes) {
        runCatching { withContext(Dispatchers.IO) { graph.link.mode == "none" } }.onSuccess { value = it }
    }
    val dark = when (preferences.body.nullable("theme")) {
        "DARK" -> true
        "LIGHT" -> false
        else -> isSystemInDarkTheme()
    }
    CompositionLocalProvider(
        LocalPreviewPreferences provides preferences,
        LocalDayDark provides dark,
        LocalDiaryLocalOnly provides localOnly,
        LocalPreviewInk provides if (dark) RalrevelDark.ink else LightInk,
    ) {
        MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme) {
            FirstFrameReady { it.theme = true }
            content()
        }
    }
}
