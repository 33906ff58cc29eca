/*
 * Stages author photos in a private directory and uploads them later. Each import streams the
 * image to a temporary .picker-part file while counting bytes and hashing with SHA-256. It then
 * checks that BitmapFactory can read the image's dimensions, renames the file to <id>.bin, fsyncs
 * the directory, and records hash, size and type as a staged author_file row. The row is inserted
 * only if datasetScope is unchanged since the import began. Upload re-hashes the local file
 * against that row before handing it to MetricTransport.
 */
package app.ralrevel.preview

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.system.Os
import android.system.OsConstants
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

class AuthorFiles(private val store: NativeStore, private val directory: File) {
    private fun scope(): String = datasetScope(store)

    fun importBatch(
        context: Context,
        uris: List<Uri>,
        remaining: Int,
    ): List<AuthorPhotoValue> {
        // A batch holds 1 to 3 photos and no more than the remaining slots; for example, remaining
        // 2 with three uris fails before any file is written.
        require(remaining in 1..<4 && uris.size <= remaining) {
            "В этом черновике осталось мест: $remaining"
        }
        val scopeBefore = scope()
        return uris
            .map { `import`(context, it) }
            .also {
                // Checked once more after every register call has finished, so a scope change
                // after the last insert also fails the batch.
                check(scope() == scopeBefore) { "Дневник изменился во время импорта фото" }
            }
    }

    fun cameraUri(context: Context): Uri {
        val camera = File(context.filesDir, "author-camera")
        camera.mkdirs()
        // A random name plus createNewFile yields an empty file that no other capture shares; the
        // check fails if the name already exists.
        val output = File(camera, UUID.randomUUID().toString() + ".jpg")
        check(output.createNewFile())
        // The authority is the package name with .author-photos appended, and it must match a
        // FileProvider declared for this app.
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".author-photos",
            output,
        )
    }

    fun `import`(
        context: Context,
        uri: Uri,
    ): AuthorPhotoValue {
        val mime = checkNotNull(context.contentResolver.getType(uri)) { "Не удалось определить формат фото" }
        require(mime.startsWith("image/")) { "Выберите изображение" }
        // register re-checks the type and handles the size limit and cleanup; use closes the
        // stream either way.
        return context.contentResolver.openInputStream(uri)!!.use {
            register(it, mime, "Фото")
        }
    }

    fun register(
        input: InputStream,
        mime: String,
        name: String?,
    ): AuthorPhotoValue {
        require(mime.startsWith("image/")) { "Выберите изображение" }
        // Captured before copying so the transaction below can reject a scope change that happened
        // during the copy.
        val scopeAtStart = scope()
        directory.mkdirs()
        val id = UUID.randomUUID().toString()
        val out = File(directory, "$id.bin")
        // Writing under a .picker-part name means a half-written file never appears under the .bin
        // name that available and upload look for.
        val part = File(directory, "$id.picker-part")
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        try {
            FileOutputStream(part).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    // The size is counted before the write, so nothing past the limit reaches
                    // disk; a file of exactly 20 MiB passes.
                    if (size > PHOTO_LIMIT) throw IllegalArgumentException("Фото должно быть не больше 20 MiB")
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
                // Flushes the data to disk before the rename so the .bin name never points at
                // unsynced content.
                output.fd.sync()
            }
            // Decodes only the header, filling width, height and MIME type without allocating
            // pixels; unreadable data leaves non-positive sizes, so the check fails.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(part.path, bounds)
            check(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType?.startsWith("image/") == true) {
                "Не удалось прочитать параметры фото"
            }
            check(part.renameTo(out))
            // Syncs the directory entry so the rename survives a crash.
            syncDirectory()
            // Formats each byte as two lowercase hex digits, giving 64 characters.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            store.transaction {
                check(scope() == scopeAtStart) { "Дневник изменился во время импорта фото" }
                store.insert(
                    "author_file",
                    "id,sha,bytes,media_type,name,status",
                    listOf(uuid(id), sha, size, mime, name?.toByteArray(), "staged"),
                )
            }
            return AuthorPhotoValue(id, name)
        } catch (error: Exception) {
            part.delete()
            out.delete()
            throw error
        }
    }

    private fun syncDirectory() {
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    fun upload(
        id: ByteArray,
        http: PreviewTransport,
    ) {
        val file =
            store.query("SELECT sha,bytes,media_type FROM author_file WHERE id=?", arrayOf(id)).use {
                check(it.moveToFirst())
                Triple(it.getString(0), it.getLong(1), it.getString(2))
            }
        val local = File(directory, "${uuid(id)}.bin")
        // A cheap length comparison runs before the whole file is hashed.
        check(local.length() == file.second)
        val digest = MessageDigest.getInstance("SHA-256")
        local.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // The stored SHA-256 must equal a fresh hash of the local bytes, so changed content never
        // reaches the upload.
        check(sha == file.first) { "local_file_verification_failed" }
        MetricTransport(store, http).uploadFile(uuid(id), local, file.first, file.third)
    }

    fun available(photo: AuthorPhotoValue): File? {
        val id = uuid(photo.file)
        val file = File(directory, "${photo.file}.bin")
        // A file counts as tracked if a verified file_progress row or any author_file row exists;
        // an untracked or missing file yields null.
        val untracked =
            store.scalar("SELECT count(*) FROM file_progress WHERE id=? AND verified=1", arrayOf(id)) <= 0L &&
                store.scalar("SELECT count(*) FROM author_file WHERE id=?", arrayOf(id)) <= 0L
        return file.takeUnless { untracked || !it.exists() }
    }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        const val PHOTO_LIMIT = 20L * 1024 * 1024
    }
}
