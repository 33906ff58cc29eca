/*
 * Holds one shared composable lambda that draws the outlined Close icon, created once with the
 * object and reused by every caller.
 */
package app.ralrevel.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsEntryDetailBodyKt {
    /**
     * The content description is whatever tr returns for the two given labels; size and tint stay
     * at Icon's defaults.
     */
    internal val `lambda$863399107`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = tr("Закрыть", "Close"))
    }
}
