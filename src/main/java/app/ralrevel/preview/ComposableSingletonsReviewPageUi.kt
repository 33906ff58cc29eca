/*
 * Holds fixed composable lambdas for a review page: a back icon and the contents of three buttons.
 * Each is a val on an object, so it is created once and every caller reuses the same lambda
 * instance as a slot.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas shared by the review page screen.
internal object ComposableSingletonsReviewPageUi {
    val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад", "Back")) }

    /**
     * The RowScope receiver lets this fill a Row-based slot such as a button's content, where the
     * text sits in that row.
     */
    val fullTextButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = tr("Полный текст итога", "Full text of the review")) }

    /**
     * The icon has no content description, so screen readers announce only the text, and the 6 dp
     * spacer separates it from the 16 dp icon.
     */
    val editButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = tr("Изменить", "Edit"))
    }

    val analysisButtonContent: @Composable RowScope.() -> Unit =
    { Text(text = tr("К анализу", "View analysis")) }
}
