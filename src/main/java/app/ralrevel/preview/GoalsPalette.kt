package app.ralrevel.preview

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color palette for the Goals tab.
 */
data class GoalsPalette(
    // --- Hero card
    val heroBg: Color,
    val heroBorder: Color?,
    val heroText: Color,
    val heroSub: Color,
    val heroAccent: Color,
    val heroCheckMark: Color,
    val heroPillBg: Color,
    val heroDivider: Color,
    val heroBarDone: Color,
    val heroBarNow: Color,
    val heroBarFuture: Color,
    val heroDoneText: Color,
    val heroChevron: Color,

    // --- Warning card
    val warnBg: Color,
    val warnBorder: Color,
    val warnSub: Color,

    // --- Goal cards
    val cardBg: Color,
    val cardBorder: Color,
    val outlineBorder: Color,

    // --- Year tree
    val track: Color,
    val trackDone: Color,
    val trackNow: Color,
    val uncheckedBorder: Color,
    val checkedFill: Color,
    val checkedMark: Color,
    val doneText: Color,
    val chevron: Color,

    )

/** The Goals tab palette drawn from the current color scheme. */
@Composable
fun goalsPalette(): GoalsPalette = MaterialTheme.colorScheme.let { c ->
    GoalsPalette(
        heroBg = c.primaryContainer, heroBorder = null, heroText = c.onPrimaryContainer,
        heroSub = c.onPrimaryContainer.copy(alpha = .7f), heroAccent = c.primary, heroCheckMark = c.onPrimary,
        heroPillBg = c.surface.copy(alpha = .6f), heroDivider = c.outlineVariant, heroBarDone = c.primary,
        heroBarNow = c.tertiary, heroBarFuture = c.outlineVariant, heroDoneText = c.onSurfaceVariant,
        heroChevron = c.onPrimaryContainer,
        warnBg = c.errorContainer, warnBorder = c.error.copy(alpha = .4f), warnSub = c.onErrorContainer,
        cardBg = c.surfaceContainer, cardBorder = c.outlineVariant, outlineBorder = c.outline,
        track = c.outlineVariant, trackDone = c.primary, trackNow = c.tertiary, uncheckedBorder = c.outline,
        checkedFill = c.primary, checkedMark = c.onPrimary, doneText = c.onSurfaceVariant, chevron = c.onSurfaceVariant,
    )
}
