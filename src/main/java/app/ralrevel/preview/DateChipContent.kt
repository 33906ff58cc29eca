/*
 * Returns composable content that shows a message's date chip, formatted from its millis by
 * HumanDates with the language flag.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Nothing runs until the returned lambda is composed, so theme values are read at that point.
 */
internal fun dateChipContent(
    message: MessageSummary,
    en: Boolean,
): @Composable () -> Unit = {
    val millis = message.millis
    Text(
        HumanDates.chatDateChip(millis, en),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
