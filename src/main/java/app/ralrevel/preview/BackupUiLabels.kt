/*
 * Supplies two shared icon lambdas, a right-pointing arrow and an open book, both from the
 * auto-mirrored set so they flip in right-to-left layouts.
 */
package app.ralrevel.preview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal object BackupUiLabels {
    /**
     * With a null content description, accessibility services treat the icon as decorative.
     */
    internal val `lambda$-183508435`: @Composable() (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
            )
        }

    /**
     * Also decorative, and built once for all callers.
     */
    internal val `lambda$290517548`: @Composable() (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.MenuBook,
                contentDescription = null,
            )
        }
}
