/*
 * Suspending block for withContext that decodes the file through decodePhoto, passing 192.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadFileBitmap(private val file: File) : suspend (CoroutineScope) -> Bitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): Bitmap? = decodePhoto(file, 192)
}
