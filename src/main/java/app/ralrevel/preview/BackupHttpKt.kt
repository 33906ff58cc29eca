/*
 * Reads a stream fully into memory under a byte cap. Going over the cap throws
 * BackupFault("response_limit").
 */
@file:JvmName("BackupHttpKt")

package app.ralrevel.preview

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun limited(s: InputStream, max: Long): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(65_536)
    while (true) {
        val n = s.read(buffer)
        if (n < 0) return output.toByteArray()
        // Checked before writing, so the buffer never exceeds max. With max 100 and 80 bytes held,
        // a 30-byte read throws.
        if (output.size() + n > max) throw BackupFault("response_limit")
        output.write(buffer, 0, n)
    }
}
@JvmName("limitedOf") fun InputStream.limited(max: Long): ByteArray = limited(this, max)
