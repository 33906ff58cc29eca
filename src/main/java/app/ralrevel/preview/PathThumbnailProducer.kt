/*
 * Block for produceState that decodes the image at the path on Dispatchers.IO through
 * LoadPathBitmap, then stores the nullable bitmap as the state value.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PathThumbnailProducer(
    private val path: String,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        scope.value = withContext(Dispatchers.IO, LoadPathBitmap(path))
    }
}
