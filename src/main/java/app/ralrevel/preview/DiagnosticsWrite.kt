/*
 * Writes the body as text to the document at uri; use closes the writer even if writing throws.
 */
package app.ralrevel.preview

import android.content.Context
import android.net.Uri

internal suspend fun writeDiagnostics(
    context: Context,
    uri: Uri,
    body: String,
) {
    val document = context.contentResolver.openOutputStream(uri)
        ?: error("document")
    document.bufferedWriter().use { it.write(body) }
}
