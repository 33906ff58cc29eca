/*
 * Shows a list of photo files as tappable thumbnails and opens a dialog with a larger view of the
 * tapped one. Both views call decodePhoto on the IO dispatcher, with a smaller size cap for
 * thumbnails than for the dialog. The path of the open photo is the only state the list and dialog
 * share: a tap sets it, and dismissal or the close button clears it.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun decodePhoto(file: File, maxDimension: Int): Bitmap? {
    // The first pass reads only the image dimensions into bounds, so the sample size is chosen
    // before any pixels are decoded.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // Double the sample size until the larger side fits within maxDimension.
    var sampleSize = 1
    // Integer division; for a 4000x3000 photo and a cap of 800 the loop tests 4000, 2000 and 1000,
    // then stops at 500, giving sampleSize 8.
    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > maxDimension) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    // The second pass decodes the pixels at that reduction and returns null if the file cannot be
    // decoded, which leaves the image unshown.
    return BitmapFactory.decodeFile(file.path, options)
}

@Composable
fun PhotoList(files: List<File>, label: String) {
    // Saved across recreation so an open dialog stays open, holding the path string rather than
    // the File.
    var openPath by rememberSaveable { mutableStateOf<String?>(null) }

    files.forEach { file ->
        var thumbnail by remember(file) { mutableStateOf<Bitmap?>(null) }
        // Keyed by file, so decoding reruns only when the entry changes; until it finishes, the
        // row shows nothing.
        LaunchedEffect(file) {
            thumbnail = withContext(Dispatchers.IO) { decodePhoto(file, 800) }
        }
        thumbnail?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clickable { openPath = file.path },
            )
        }
    }

    openPath?.let { path ->
        Dialog(onDismissRequest = { openPath = null }) {
            var full by remember(path) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(path) {
                // Decoded separately at the larger 2048 cap whenever a different path is opened.
                full = withContext(Dispatchers.IO) { decodePhoto(File(path), 2048) }
            }
            Surface {
                Column(modifier = Modifier.padding(12.dp)) {
                    full?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Крупный просмотр фото",
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 580.dp),
                        )
                    }
                    // Clearing openPath removes the dialog, the same as dismissing it from
                    // outside.
                    TextButton(onClick = { openPath = null }) { Text("Закрыть") }
                }
            }
        }
    }
}
