package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one instance is created and shared by every caller.
 */
object ComposableSingletonsPreviewPhotosUiKt {
    /** Label of the button that closes the photo. */
    internal val `lambda$1001042418`: @Composable RowScope.() -> Unit = {
        Text("Закрыть фото")
    }
}
