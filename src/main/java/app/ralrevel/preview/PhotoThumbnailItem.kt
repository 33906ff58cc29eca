/*
 * Draws one lazy-list cell as an 88 dp clickable box with rounded corners. The box shows the
 * file's decoded thumbnail once it has loaded, and a tap writes the file's path into the shared
 * selection state. The bitmap starts as null and is filled in by PhotoThumbnailProducer through
 * produceState, which does the decoding on the IO dispatcher, so the box stays empty until then.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File

internal class PhotoThumbnailItem(
    private val items: List<File>,
    private val selected: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed on file, so a cell that is reused for another file gets a new producer instead of
        // the old one.
        val producer = remember(file) { PhotoThumbnailProducer(file) }
        // file is the only restart key: a new file cancels the running decode and starts again
        // from null.
        val bitmap by produceState<Bitmap?>(null, file, producer)
        val onSelect = remember(selected, file) { SelectPhotoAction(file, selected) }
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = tr("Открыть фото", "Open photo"),
                    onClick = onSelect,
                )
                .testTag("meal-photo-thumbnail-$index"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Nothing is drawn while loading, or if the decode gives null.
            bitmap?.let { decodedBitmap ->
                Image(
                    bitmap = decodedBitmap.asImageBitmap(),
                    contentDescription = tr("Фото к записи", "Entry photo"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
