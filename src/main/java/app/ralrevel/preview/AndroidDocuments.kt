/*
 * Adapts ContentResolver calls to DocumentPort, parsing each URI string on every call. Metadata
 * lookups share one single-column query helper, and writes return a wrapper that syncs and then
 * closes the stream and its descriptor together. Delete, persist and release turn exceptions into
 * false or nothing, while read and write throw IOException when the resolver returns null.
 */
package app.ralrevel.preview

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.SyncFailedException

/** The Android [DocumentPort], backed by the Storage Access Framework. Retaining a picked source takes
 *  a *persistable* read/write grant (see [DocumentPort.persist]). */
internal class AndroidDocuments(private val resolver: ContentResolver) : DocumentPort {

    /**
     * Reads the first row's value of one column. An exception, a null cursor, no rows or a null
     * value all give null. SIZE is read as Long and every other column as String, which the casts
     * in size and name rely on.
     */
    private fun column(uri: String, name: String): Any? = runCatching {
        resolver.query(Uri.parse(uri), arrayOf(name), null, null, null).use { cursor ->
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) return@runCatching null
            if (name == OpenableColumns.SIZE) cursor.getLong(0) else cursor.getString(0)
        }
    }.getOrNull()

    override fun size(uri: String): Long? = column(uri, OpenableColumns.SIZE) as Long?

    override fun name(uri: String): String? = column(uri, OpenableColumns.DISPLAY_NAME) as String?

    override fun read(uri: String): InputStream =
        resolver.openInputStream(Uri.parse(uri)) ?: throw IOException("document_unreadable")

    override fun write(uri: String): DocumentWrite {
        val descriptor: ParcelFileDescriptor = resolver.openFileDescriptor(Uri.parse(uri), "w")
            ?: throw IOException("document_unwritable")
        val stream = FileOutputStream(descriptor.fileDescriptor)
        return object : DocumentWrite {
            override val out = stream

            /** Forces the bytes through to the provider; false when the descriptor cannot be synced
             *  ([SyncFailedException]). */
            override fun sync(): Boolean = try {
                stream.fd.sync()
                true
            } catch (_: SyncFailedException) {
                false
            }

            // The descriptor is closed in finally so it is released even when closing the stream
            // throws.
            override fun close() {
                try {
                    stream.close()
                } finally {
                    descriptor.close()
                }
            }
        }
    }

    override fun delete(uri: String): Boolean =
        runCatching { DocumentsContract.deleteDocument(resolver, Uri.parse(uri)) }.getOrDefault(false)

    /**
     * Takes both the read and write grants at once, and returns false if taking the grant throws.
     */
    override fun persist(uri: String): Boolean = runCatching {
        resolver.takePersistableUriPermission(
            Uri.parse(uri),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        true
    }.getOrDefault(false)

    override fun release(uri: String) {
        runCatching {
            resolver.releasePersistableUriPermission(
                Uri.parse(uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }
}
