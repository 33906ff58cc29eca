/*
 * Shows a 24dp icon for an app package. The bitmap loads off the main thread, trying the installed
 * package's icon first and then the shared ComputerIcons repository. A generic outlined Apps
 * vector is shown until loading finishes or when nothing is found.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppIcon(
    app: String,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    val packageManager = LocalContext.current.packageManager
    val repository = ComputerIcons.shared
    // Without a repository the generation stays 0. Otherwise each emitted change becomes a new
    // key, which makes loading rerun.
    val generation = repository?.changes?.collectAsState()?.value ?: 0
    // The producer restarts whenever app or generation changes. The value is null while a load is
    // running.
    val image = produceState<ImageBitmap?>(initialValue = null, app, generation) {
        value = withContext(Dispatchers.IO) { AppIcons.load(packageManager, app) ?: repository?.icon(app) }
    }.value
    // The fallback keeps the same size and takes the theme's onSurfaceVariant tint.
    if (image == null) {
        Icon(
            imageVector = Icons.Outlined.Apps,
            contentDescription = description,
            modifier = modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        Image(
            bitmap = image,
            contentDescription = description,
            modifier = modifier.size(24.dp),
        )
    }
}
