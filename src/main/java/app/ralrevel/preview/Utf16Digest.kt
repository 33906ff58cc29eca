/*
 * Computes a SHA-256 digest of text taken as big-endian UTF-16 code units, streamed through the
 * StringSink calls. begin resets the digest, chars may run many times, and end stores the result
 * in value. The companion of runs that sequence for a single string.
 */
package app.ralrevel.preview

import java.security.MessageDigest

class Utf16Digest : StringSink {
    private val md = MessageDigest.getInstance("SHA-256")
    private val buf = ByteArray(8192)
    var value: ByteArray? = null
        private set

    override fun begin() {
        md.reset()
        value = null
    }

    override fun chars(
        chunk: CharArray,
        count: Int,
    ) {
        var latest = 0
        while (latest < count) {
            // Takes at most 4096 chars per pass so their two bytes each fit the buffer; count
            // 10000 hashes 4096, 4096, then 1808.
            val size = minOf(count - latest, buf.size / 2)
            for (index in 0 until size) {
                val char = chunk[latest + index].code
                buf[index * 2] = (char shr 8).toByte()
                buf[index * 2 + 1] = char.toByte()
            }
            md.update(buf, 0, size * 2)
            latest += size
        }
    }

    override fun end() {
        value = md.digest()
    }

    companion object {
        fun of(s: String): ByteArray {
            val out = Utf16Digest()
            out.begin()
            val chars = s.toCharArray()
            out.chars(chars, chars.size)
            out.end()
            return out.value!!
        }
    }
}
