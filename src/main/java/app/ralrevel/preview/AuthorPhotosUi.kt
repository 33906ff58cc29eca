/*
 * Lets the user add up to three new photos to a meal draft from the camera or the photo picker,
 * and preview or remove the photos already attached. Picked or captured URIs go through receive,
 * which imports them off the main thread with importPhotos and then appends the results through
 * onChange, with onBusy bracketing the work. Photos present when the screen first opened are kept
 * in original and don't count against the limit, so available counts only newly added ones. A
 * per-visit id plus an AtomicBoolean cleared on disposal stops an import from landing after the
 * composable has left composition.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AuthorPhotosUi(
    g: PreviewGraph,
    initial: List<AuthorPhotoValue>,
    meal: AuthorMealValue,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onChange: ((AuthorMealValue) -> AuthorMealValue) -> Unit,
    onError: (String) -> Unit,
    importPhotos: suspend (List<Uri>, Int) -> List<AuthorPhotoValue> = { uris, limit ->
        withContext(Dispatchers.IO) { g.authorFiles.importBatch(g.context, uris, limit) }
    },
) {
    val scope = rememberCoroutineScope()
    val compact = compactDayLayout()
    // Saved across recreation, so the baseline stays the file list from the first composition even
    // if initial later changes.
    val original = rememberSaveable {
        ArrayList<String>(initial.map(AuthorPhotoValue::file))
    }
    val visit = rememberSaveable { UUID.randomUUID().toString() }
    // Cleared by the DisposableEffect below when this UI leaves composition; receive checks it
    // after the slow import finishes.
    val documentAlive = remember(visit) { AtomicBoolean(true) }
    DisposableEffect(visit) { onDispose { documentAlive.set(false) } }
    val photos = meal.photos.orEmpty()
    // Only photos not in original use up slots: with three photos of which one is original, 3 - 2
    // = 1 slot remains; coerceAtLeast keeps the result at 0 rather than negative.
    val available = (3 - photos.count { photo ->
        photo.file !in original
    }).coerceAtLeast(0)
    // Kept as a String so rememberSaveable can hold it while the camera app runs and the activity
    // may be recreated.
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }

    fun receive(uris: List<Uri>) {
        if (uris.isEmpty()) return
        onBusy(true)
        // Captured before launching so the check after the import compares the visit that started
        // the request.
        val requestVisit = visit
        scope.launch {
            try {
                // The limit is the available count at the moment of launch, not a value recomputed
                // after the import.
                val imported = importPhotos(uris, available)
                check(documentAlive.get() && requestVisit == visit) {
                    "Этот черновик уже закрыт; фото не добавлены"
                }
                // Counts against the current meal rather than the captured photos, since the draft
                // may have changed during the import; for example, two added plus two imported
                // gives 4 > 3, and the check rejects the append.
                onChange { current ->
                    val replacements = current.photos.orEmpty().count {
                        it.file !in original
                    }
                    check(replacements + imported.size <= 3) {
                        "В этом черновике больше нет места для выбранных фото"
                    }
                    current.copy(photos = current.photos.orEmpty() + imported)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation ends the job quietly instead of being shown
                // through onError.
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "Фото не добавлены")
            } finally {
                // Delete the app's own temporary photo URIs once handled.
                uris.filter { it.authority == "${g.context.packageName}.author-photos" }
                    .forEach { uri ->
                        runCatching {
                            g.context.contentResolver.delete(uri, null, null)
                        }
                    }
                // In finally so the buttons re-enable after success, failure or cancellation
                // alike.
                onBusy(false)
            }
        }
    }
    val single = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { receive(listOfNotNull(it)) }
    // Rebuilt whenever available changes. maxOf(2, …) is needed because PickMultipleVisualMedia
    // rejects a maximum below 2; the one-slot case uses the single picker instead.
    val multipleContract = remember(available) {
        ActivityResultContracts.PickMultipleVisualMedia(maxOf(2, available))
    }
    val multiple = rememberLauncherForActivityResult(
        multipleContract,
    ) { receive(it) }
    // On success the captured file is imported like a picked photo. On failure the file reserved
    // for the shot is deleted. cameraUri is reset in both cases.
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = cameraUri?.let(Uri::parse)
        if (success && uri != null) receive(listOf(uri))
        if (!success && uri != null) {
            runCatching { g.context.contentResolver.delete(uri, null, null) }
        }
        cameraUri = null
    }

    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val compactButton = PaddingValues(
            horizontal = if (compact) 10.dp else 14.dp,
            vertical = 10.dp,
        )
        OutlinedButton(
            onClick = {
                runCatching {
                    // The target URI is stored before launching so the result callback can find
                    // it, even after recreation.
                    val uri = g.authorFiles.cameraUri(g.context)
                    cameraUri = uri.toString()
                    camera.launch(uri)
                }.onFailure { onError("Камера недоступна; черновик сохранён") }
            },
            enabled = !busy && available > 0,
            contentPadding = compactButton,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("author-camera"),
        ) {
            Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr("Сфотографировать", "Take a photo"), maxLines = if (compact) 2 else 1)
        }
        OutlinedButton(
            onClick = {
                runCatching {
                    val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    // The single picker is used for one slot, because the multiple picker cannot
                    // be capped at 1.
                    if (available == 1) single.launch(request)
                    else multiple.launch(request)
                }.onFailure { onError("Не удалось открыть выбор фото") }
            },
            enabled = !busy && available > 0,
            contentPadding = compactButton,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("author-gallery"),
        ) {
            Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(tr("Из галереи", "From gallery"), maxLines = if (compact) 2 else 1)
        }
    }
    // At three slots the hint says photos are optional; otherwise it shows the remaining count,
    // e.g. "Can still add: 1".
    Text(
        if (available == 3) tr("Фото необязательно · можно добавить до трёх.", "A photo is optional · up to three can be added.")
        else tr("Можно добавить ещё: ", "Can still add: ") + available,
        style = MaterialTheme.typography.bodySmall,
    )
    // Only photos for which authorFiles.available returns a local copy are shown; the rest are
    // counted as missing below.
    val rendered = photos.mapNotNull { photo ->
        g.authorFiles.available(photo)?.let { photo to it }
    }
    if (rendered.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by file name so each tile keeps its decoded preview when an earlier photo is
            // removed.
            items(
                rendered.size,
                key = { rendered[it].first.file },
            ) { index ->
                val (photo, local) = rendered[index]
                // Decodes on the IO dispatcher and restarts when local changes; until then preview
                // is null, so the tile shows only the remove button.
                val preview by produceState<Bitmap?>(null, local) {
                    value = withContext(Dispatchers.IO) { decodePhoto(local, 192) }
                }
                Box(
                    Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    preview?.let {
                        Image(
                            it.asImageBitmap(),
                            tr("Фото черновика", "Draft photo"),
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Removes every entry whose file matches this tile. On compact layouts the
                    // button grows to 44 dp.
                    FilledIconButton(
                        onClick = {
                            onChange { current ->
                                current.copy(
                                    photos = current.photos.orEmpty()
                                        .filterNot { it.file == photo.file },
                                )
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(if (compact) 44.dp else 28.dp),
                    ) {
                        Icon(
                            Icons.Outlined.Close,
                            "Удалить фото",
                            Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }
    // Compares against the full photo list: three photos with two rendered shows "Photos still
    // downloading: 1".
    val missing = meal.photos.orEmpty().size - rendered.size
    if (missing > 0) {
        Text(
            tr("Фото ещё загружаются: ", "Photos still downloading: ") + missing,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
