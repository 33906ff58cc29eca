package app.ralrevel.preview

import java.io.InputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

// Raw deflate over a forward-only source.
//
// With nowrap the inflater may need one extra dummy byte after the compressed data,
// so a single zero byte is supplied once the source runs dry.
internal class InflateRegion(private val source: InputStream) : InputStream() {
    /**
     * Raw deflate: no zlib header or checksum is expected, so the stream ends only when the
     * deflate data itself ends.
     */
    private val inflater = Inflater(true)   // nowrap: raw deflate
    private val input = ByteArray(65536)
    private var done = false
    private var dummy = false

    override fun read(): Int {
        val one = ByteArray(1)
        val n = read(one, 0, 1)
        return if (n < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun close() {
        done = true
        inflater.end()
        source.close()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (done) return -1
        while (true) {
            val n = try {
                inflater.inflate(b, off, len)
            } catch (_: DataFormatException) {
                throw BackupFault("zip_inflate")
            }
            if (n > 0) return n
            // No dictionary is ever supplied, so a request for one ends the stream; otherwise
            // inflate would keep returning zero.
            if (inflater.finished() || inflater.needsDictionary()) {
                done = true
                inflater.end()
                return -1
            }
            if (inflater.needsInput()) {
                val read = source.read(input)
                if (read > 0) inflater.setInput(input, 0, read)
                else if (!dummy) {
                    dummy = true
                    inflater.setInput(byteArrayOf(0), 0, 1)
                } else {
                    done = true
                    inflater.end()
                    return -1
                }
            }
        }
    }
}
