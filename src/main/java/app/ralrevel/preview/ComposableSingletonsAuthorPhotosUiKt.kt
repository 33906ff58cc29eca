/*
 * Holds one shared composable lambda: a 16 dp outlined close icon whose description comes from tr
 * with a Russian and an English string and announces removing a photo.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Compose-компилятор генерит backing-поля lambda-синглтонов с lambda-именами
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsAuthorPhotosUi {
    /**
     * As an object val, it is built once and reused by every caller.
     */
    internal val `lambda$771020818`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = tr("Убрать фото", "Remove photo"),
            modifier = Modifier.size(16.dp),
        )
    }
}
