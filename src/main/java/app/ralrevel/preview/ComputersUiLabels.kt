/*
 * Holds two label lambdas as singleton fields. As RowScope extensions they fit RowScope content
 * slots, such as a Material Button's content, and each text comes from tr with Russian and English
 * strings.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
object ComputersUiLabels {

    internal val `lambda$-153089311`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Открыть аккаунт", "Open the account"),
        )
    }

    /**
     * This lambda has the same shape as the one above, so either can fill the same slot.
     */
    internal val `lambda$-545891933`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Получить активность", "Get the activity"),
        )
    }
}
