/*
 * Holds reusable composable lambdas, stored as top-level values, that draw the labels and icons of
 * a measurement screen. Text slots pass a Russian and an English string to tr, and icon slots draw
 * Material icons tinted with the theme's onSurface color. Values with a RowScope receiver fit
 * slots such as a button's content, which lays its children out in a row; the others fit
 * parameterless slots such as a text field's label or leading icon.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this lambda be passed straight as a Material button's content.
 */
val compareMeasurement: @Composable RowScope.() -> Unit = {
    Text(tr("Сравнить измерение", "Compare the measurement"))
}
/**
 * A null content description marks the icon as decorative for accessibility; edit is drawn at 20
 * dp, 2 dp smaller than the menu and close icons.
 */
val editIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurface)
}
val moreVertIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
}
val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
}
val addCommentText: @Composable () -> Unit = {
    Text(tr("Добавить комментарий", "Add a comment"))
}
/**
 * The auto-mirrored Send icon flips horizontally in right-to-left layouts; with no size or tint
 * given, Icon's defaults apply.
 */
val sendIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null)
}
val measurementHistoryButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("История измерения", "Measurement history"))
}
val titleText: @Composable () -> Unit = {
    Text(tr("Название", "Title"))
}
/**
 * FieldIcon picks its icon from the EntryField value; the time and note slots pass TIME and TEXT.
 */
val titleFieldIcon: @Composable () -> Unit = {
    FieldIcon(EntryField.TITLE)
}
val timeText: @Composable () -> Unit = {
    Text(tr("Время", "Time"))
}
val timeFieldIcon: @Composable () -> Unit = {
    FieldIcon(EntryField.TIME)
}
/**
 * Shows an ISO-8601 style local date-time pattern, where the bracketed seconds and fraction are
 * optional.
 */
val timeFormatText: @Composable () -> Unit = {
    Text(tr("ГГГГ-ММ-ДДTЧЧ:ММ[:СС.доли]", "YYYY-MM-DDTHH:MM[:SS.fraction]"))
}
val timeZoneText: @Composable () -> Unit = {
    Text(tr("Часовой пояс", "Time zone"))
}
val offsetText: @Composable () -> Unit = {
    Text(tr("Смещение", "Offset"))
}
val noteText: @Composable () -> Unit = {
    Text(tr("Заметка · необязательно", "Note · optional"))
}
val noteFieldIcon: @Composable () -> Unit = {
    FieldIcon(EntryField.TEXT)
}
val currentMeasurementText: @Composable () -> Unit = {
    Text("Текущее измерение")
}
val previousVersionsButtonText: @Composable RowScope.() -> Unit = {
    Text("Предыдущие версии измерения")
}
val latestVersionsButtonText: @Composable RowScope.() -> Unit = {
    Text("Последние версии измерения")
}
val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("Закрыть", "Close"))
}
