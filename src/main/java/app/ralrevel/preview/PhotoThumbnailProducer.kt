/*
 * Block for produceState that decodes a thumbnail of the file on Dispatchers.IO through
 * LoadFileBitmap, then stores the nullable bitmap as the state value.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoThumbnailProducer(
    private val file: File,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        scope.value = withContext(Dispatchers.IO, LoadFileBitmap(file))
    }
}
