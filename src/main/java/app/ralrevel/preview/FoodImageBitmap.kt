package app.ralrevel.preview

import android.graphics.Bitmap

/** Декодирует фото автора, если его файл доступен; иначе null. */
suspend fun foodImageBitmap(graph: PreviewGraph, photo: AuthorPhotoValue): Bitmap? =
    graph.authorFiles.available(photo)?.let { decodePhoto(it, 192) }
