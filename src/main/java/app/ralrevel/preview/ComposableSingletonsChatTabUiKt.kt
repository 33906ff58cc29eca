/*
 * Provides three shared composable lambdas. Each draws the same outlined Psychology icon, with an
 * assistant-memory description passed to tr as a Russian and English pair.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:property-naming") // Compose-компилятор генерит backing-поля lambda-синглтонов с lambda-именами
internal object ChatTabUiLabels {
    /**
     * Has no size modifier, so Icon's default size applies.
     */
    internal val `lambda$-1703995352`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Psychology,
            contentDescription = tr("Память помощника", "Assistant memory"),
        )
    }

    /**
     * Draws the same icon and description as the value above, but as a separate instance.
     */
    internal val `lambda$699184136`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Psychology,
            contentDescription = tr("Память помощника", "Assistant memory"),
        )
    }

    /**
     * This is the only variant that sets a size. It uses 20 dp, where the other two keep the
     * default.
     */
    internal val `lambda$-128486241`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Psychology,
            contentDescription = tr("Память помощника", "Assistant memory"),
            modifier = Modifier.size(20.dp),
        )
    }
}
