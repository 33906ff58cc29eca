/*
 * Draws a mood picker from reviewMoods, which is read as pairs of a stored value and a display
 * label. Selection state lives with the caller: the tiles only compare selectedMood with each
 * value and report taps through onSelect. The widest label is measured first to pick the column
 * count. reviewMoods is then split into rows of that many tiles, each with an icon box above a
 * one-line label. Colours, border and text weight all switch on the same per-tile selected flag.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mood picker as a grid of tiles: six in one row when every label fits, otherwise rows of three.
 * Tapping the selected tile clears the mood.
 */
@Composable
fun MoodTiles(selectedMood: String?, enabled: Boolean, onSelect: (String?) -> Unit) {
    val groupLabel = tr("Настроение", "Mood")
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().selectableGroup().semantics { contentDescription = groupLabel },
    ) {
        // Density is needed because the text measurer reports pixels, while the layout checks are
        // in dp.
        val density = LocalDensity.current
        val textMeasurer = rememberTextMeasurer()
        val moodLabelStyle = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp)
        val widestLabelWidth = with(density) {
            // Labels are measured in pixels with the Text's style at the bold weight of a selected
            // tile, then converted to dp, so the width check covers what is drawn. maxOf throws on
            // an empty reviewMoods.
            reviewMoods.maxOf { (_, label) ->
                textMeasurer.measure(label, style = moodLabelStyle.copy(fontWeight = FontWeight.Bold)).size.width
            }.toDp()
        }
        // Six tiles leave five gaps of 6.dp, so 30.dp is taken off before dividing. For example, a
        // 360.dp width gives (360 − 30) / 6 = 55.dp per tile.
        val oneRowTileWidth = (maxWidth - 30.dp) / 6
        // A tile must be at least 44.dp and no narrower than the widest label. With 55.dp tiles
        // and a 60.dp label, 55 < 60, so the grid falls back to 3 columns.
        val columns = if (oneRowTileWidth >= maxOf(44.dp, widestLabelWidth)) 6 else 3

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked leaves a shorter last row when the mood count is not a multiple of columns.
            // Because each tile has weight(1f), tiles in that row stretch to fill it.
            for (row in reviewMoods.chunked(columns)) {
                // This 6.dp spacing is the gap that the 30.dp deduction in the width check
                // accounts for.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { (value, label) ->
                        val selected = selectedMood == value
                        val onTileSelectedContainer = MaterialTheme.colorScheme.onPrimaryContainer
                        val tileColor =
                            if (selected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface
                        val tileBorderColor =
                            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                        val tileBorderWidth = if (selected) 1.5.dp else 1.dp
                        val onTileColor =
                            if (selected) onTileSelectedContainer else MaterialTheme.colorScheme.onSurfaceVariant
                        // The click label is only set when a tap would clear the mood. A null
                        // label keeps the default spoken action.
                        val clearLabel = if (selected) tr("Снять выбор", "Clear the mood") else null
                        // Any value other than the five listed, including an unexpected one, falls
                        // back to ic_mood_awful.
                        val moodIcon = when (value) {
                            "BAD" -> R.drawable.ic_mood_bad
                            "LOW" -> R.drawable.ic_mood_low
                            "GOOD" -> R.drawable.ic_mood_good
                            "OKAY" -> R.drawable.ic_mood_okay
                            "GREAT" -> R.drawable.ic_mood_great
                            else -> R.drawable.ic_mood_awful
                        }
                        // clickable sits before clearAndSetSemantics, so its role and click label
                        // are kept. The icon and Text inside are read only through the label and
                        // selected flag set here.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    enabled = enabled,
                                    onClickLabel = clearLabel,
                                    role = Role.Button,
                                    onClick = { onSelect(if (selected) null else value) },
                                )
                                .testTag("mood-$value")
                                .clearAndSetSemantics {
                                    contentDescription = label
                                    this.selected = selected
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Surface(
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                shape = RoundedCornerShape(14.dp),
                                color = tileColor,
                                border = BorderStroke(tileBorderWidth, tileBorderColor),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // The icon has no description of its own because the tile's
                                    // semantics already carry the label.
                                    Icon(
                                        painter = painterResource(moodIcon),
                                        contentDescription = null,
                                        modifier = Modifier.size(28.dp),
                                        tint = onTileColor,
                                    )
                                }
                            }
                            // Selected tiles switch to bold here, which is the same weight the
                            // width check measured. This keeps six-column labels within the size
                            // that was checked.
                            Text(
                                text = label,
                                color = onTileColor,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                softWrap = false,
                                maxLines = 1,
                                style = moodLabelStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}
