/*
 * Picks a story slide's accent color, tint color and icon from its id, and wraps story content in
 * a Material theme. storyColors tests keywords by substring containment in a fixed order, so the
 * first branch that matches wins. The dark flag selects one of two parallel tables that share the
 * same keyword order and icons. StoryTheme reads LocalDayDark, overrides colors only in the light
 * appearance, and puts the Onest font on the headline, title, body and label styles, leaving the
 * display styles as they were.
 */
package app.ralrevel.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.SentimentSatisfiedAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** Accent, tint and icon for a story slide, picked by the first keyword found in its [id].
 *  [dark] selects the dark palette. */
fun storyColors(id: String, dark: Boolean = false): StoryColors = when {
    // Matching is case-sensitive substring containment, so branch order decides overlaps:
    // "weekend_sleep" contains both "end" and "sleep" and gets Bedtime because the sleep branch is
    // tested first. An id such as "calendar" contains "end" and gets BookmarkBorder. An empty id,
    // or one with no keyword, falls through to AutoStories, and the light branches below follow
    // the same order.
    dark -> when {
        "sleep" in id || "rhythm" in id -> StoryColors(Color(0xFFB8A6FF), Color(0xFF1A1826), Icons.Outlined.Bedtime)
        "phone" in id || "evening" in id -> StoryColors(Color(0xFF7CC8EB), Color(0xFF141F27), Icons.Outlined.PhoneAndroid)
        "computer" in id -> StoryColors(Color(0xFF6CD4CC), Color(0xFF132120), Icons.Outlined.Computer)
        "steps" in id || "walks" in id -> StoryColors(Color(0xFF86D494), Color(0xFF162118), Icons.Outlined.DirectionsRun)
        "food" in id -> StoryColors(Color(0xFFF0A66E), Color(0xFF231B15), Icons.Outlined.Restaurant)
        "mood" in id || "connection" in id -> StoryColors(Color(0xFFF08FB2), Color(0xFF23171D), Icons.Outlined.SentimentSatisfiedAlt)
        "moment" in id || "quote" in id -> StoryColors(Color(0xFFE8BA64), Color(0xFF221D13), Icons.Outlined.FormatQuote)
        "portrait" in id -> StoryColors(Color(0xFFC8A6F0), Color(0xFF1D1825), Icons.Outlined.AutoAwesome)
        "end" in id -> StoryColors(Color(0xFFE8AC72), Color(0xFF211B15), Icons.Outlined.BookmarkBorder)
        else -> StoryColors(Color(0xFF7FD5B8), Color(0xFF131D19), Icons.Outlined.AutoStories)
    }
    "sleep" in id || "rhythm" in id -> StoryColors(Color(0xFF6A55B3), Color(0xFFF0EAFF), Icons.Outlined.Bedtime)
    "phone" in id || "evening" in id -> StoryColors(Color(0xFF287DA1), Color(0xFFE4F3FF), Icons.Outlined.PhoneAndroid)
    "computer" in id -> StoryColors(Color(0xFF167E78), Color(0xFFDCF5F0), Icons.Outlined.Computer)
    "steps" in id || "walks" in id -> StoryColors(Color(0xFF3C8A4B), Color(0xFFE7F6DB), Icons.Outlined.DirectionsRun)
    "food" in id -> StoryColors(Color(0xFFB66327), Color(0xFFFFEDD9), Icons.Outlined.Restaurant)
    "mood" in id || "connection" in id -> StoryColors(Color(0xFFB34D75), Color(0xFFFFE7EF), Icons.Outlined.SentimentSatisfiedAlt)
    "moment" in id || "quote" in id -> StoryColors(Color(0xFFA36B10), Color(0xFFFFF1C4), Icons.Outlined.FormatQuote)
    "portrait" in id -> StoryColors(Color(0xFF7855A5), Color(0xFFF3E8FF), Icons.Outlined.AutoAwesome)
    "end" in id -> StoryColors(Color(0xFFAB6927), Color(0xFFFFF1DD), Icons.Outlined.BookmarkBorder)
    else -> StoryColors(Color(0xFF287D67), Color(0xFFE6F5EC), Icons.Outlined.AutoStories)
}

/** Theme for story pages: in the light appearance the color scheme gets a fixed primary and
 *  surface palette; headline, title, body and label styles use the Onest font. */
@Composable
fun StoryTheme(content: @Composable () -> Unit) {
    // In the dark appearance the ambient scheme passes through unchanged, so dark story pages take
    // every color from the enclosing theme.
    val dark = LocalDayDark.current
    // Light mode replaces only primary, surface, onSurface and two surface containers and keeps
    // every other role from the ambient scheme. The primary value equals the light fallback accent
    // in storyColors.
    val scheme = MaterialTheme.colorScheme.let { base ->
        if (dark) base else base.copy(
            primary = Color(0xFF287D67),
            surface = Color.White, onSurface = Color(0xFF183A30),
            surfaceContainerHigh = Color.White, surfaceContainerLow = Color(0xFFF7F7F2),
        )
    }
    val workspaceBody = FontFamily(Font(R.font.onest))
    // Each style is copied from the ambient typography, so sizes, weights and line heights carry
    // over and only the font family changes.
    val t = MaterialTheme.typography
    // Shapes are not passed, so the nested theme keeps the enclosing MaterialTheme's shapes, and
    // the overrides reach only content.
    MaterialTheme(
        colorScheme = scheme,
        typography = t.copy(
            headlineLarge = t.headlineLarge.copy(fontFamily = workspaceBody),
            headlineMedium = t.headlineMedium.copy(fontFamily = workspaceBody),
            headlineSmall = t.headlineSmall.copy(fontFamily = workspaceBody),
            titleLarge = t.titleLarge.copy(fontFamily = workspaceBody),
            titleMedium = t.titleMedium.copy(fontFamily = workspaceBody),
            titleSmall = t.titleSmall.copy(fontFamily = workspaceBody),
            bodyLarge = t.bodyLarge.copy(fontFamily = workspaceBody),
            bodyMedium = t.bodyMedium.copy(fontFamily = workspaceBody),
            bodySmall = t.bodySmall.copy(fontFamily = workspaceBody),
            labelLarge = t.labelLarge.copy(fontFamily = workspaceBody),
            labelMedium = t.labelMedium.copy(fontFamily = workspaceBody),
            labelSmall = t.labelSmall.copy(fontFamily = workspaceBody),
        ),
        content = content,
    )
}
