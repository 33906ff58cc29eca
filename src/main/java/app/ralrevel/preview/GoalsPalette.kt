package app.ralrevel.preview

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
