/*
 * Keeps two composable lambdas as fields of a singleton object. Each is built once, when the
 * object is first initialized, so every reference returns the same instance.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
object ConversationUiLabels {

    /**
     * As a LazyItemScope extension, this lambda can serve as a lazy-list item body. It takes up an
     * item slot but has zero height.
     */
    internal val `lambda$58340609`: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(height = 0.dp),
        )
    }

    /**
     * A null contentDescription marks the Send icon as decorative, so any accessible label must
     * come from the control that contains it.
     */
    internal val `lambda$-1430977804`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
        )
    }
}
