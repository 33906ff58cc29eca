/*
 * Suspending block that wraps the path in a File and decodes it through decodePhoto, passing 2048.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadPathBitmap(private val path: String) : suspend (CoroutineScope) -> Bitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): Bitmap? = decodePhoto(File(path), 2048)
}
