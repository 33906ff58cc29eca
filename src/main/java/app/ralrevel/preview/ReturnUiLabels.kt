/*
 * Keeps three label lambdas that differ in receiver (none, ColumnScope, RowScope), so each fits a
 * different slot type; each renders one Text from tr given a Russian and an English form.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** "Account will come back on a new phone", "Subscription details are unavailable." and "1. Save a backup copy". */
object ReturnUiLabels {
    /**
     * Has no receiver, so it fits any plain composable slot; its 12.dp padding and labelLarge
     * style are set here rather than by the caller.
     */
    internal val `lambda$_1561944226`: @Composable () -> Unit = {
        Text(text = tr("Аккаунт вернётся на новом телефоне", "You can recover this account on a new phone"), modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.labelLarge)
    }

    internal val `lambda$903700560`: @Composable ColumnScope.() -> Unit = {
        Text(text = tr("Сведения о подписке недоступны.", "Subscription details are unavailable."), style = MaterialTheme.typography.bodyMedium)
    }

    internal val `lambda$482794834`: @Composable RowScope.() -> Unit = {
        Text(text = tr("1. Сохранить резервную копию", "1. Save a backup copy"))
    }
}
