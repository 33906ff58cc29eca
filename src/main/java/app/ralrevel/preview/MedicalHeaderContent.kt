/*
 * Renders one medical header as a padded column of text lines and is meant to be invoked with a
 * card's ColumnScope as that card's content. The title falls back to a fixed placeholder when it
 * is empty and is clipped to two lines. Category and source are each clipped to one line with an
 * ellipsis.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class MedicalHeaderContent(private val header: MedicalHeader) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(card: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text(
                header.title.ifEmpty { "Документ без названия" },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                header.category,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                header.source,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The extra notice line appears only for headers flagged as deleted.
            if (header.deleted) {
                Text("Удалён в источнике · оригинал сохранён")
            }
        }
    }
}
