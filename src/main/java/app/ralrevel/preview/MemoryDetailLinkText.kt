/*
 * Draws one backlink inside an existing Row: an 18dp link icon, a 6dp gap, then the header's
 * title.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.memoryDetailLinkText(n: MemoryHeader) {
    // A null content description marks the icon as decorative, so accessibility services skip it.
    Icon(
        Icons.Outlined.Link,
        null,
        Modifier.size(18.dp),
    )
    Spacer(
        Modifier.width(6.dp),
    )
    // Deleted headers keep their title with " · Удалена" appended; all others show the bare title.
    Text(
        n.title + (if (n.deleted) " · Удалена" else ""),
    )
}
