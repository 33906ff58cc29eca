/*
 * Pairs each entry field kind with an outlined Material icon, so UI code can read the icon
 * straight from the enum value.
 */
package app.ralrevel.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EggAlt
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.Opacity
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Reordering constants changes their ordinal values and the order values() returns.
 */
enum class EntryField(val icon: ImageVector) {
    TITLE(Icons.Outlined.Title),
    /**
     * Only this icon is auto-mirrored, so it flips in right-to-left layouts while the others stay
     * fixed.
     */
    TEXT(Icons.AutoMirrored.Outlined.Notes),
    WEIGHT(Icons.Outlined.MonitorWeight),
    WATER(Icons.Outlined.WaterDrop),
    DISTANCE(Icons.Outlined.Straighten),
    CALORIES(Icons.Outlined.LocalFireDepartment),
    PROTEIN(Icons.Outlined.EggAlt),
    FAT(Icons.Outlined.Opacity),
    CARBS(Icons.Outlined.Grain),
    DATE(Icons.Outlined.CalendarMonth),
    TIME(Icons.Outlined.Schedule),
    FOOD(Icons.Outlined.Restaurant)
}
