package app.ralrevel.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.max
import kotlin.math.min

/**
 * Производные фото приёма: лёгкая JPEG не больше 1280 px по длинной стороне и не больше 320 КиБ.
 * Порядок: downsample decode → поворот по EXIF → до 8 уменьшений масштаба на 0.8,
 * на каждом пять шагов качества (q85/75/65/55/45) →
 * strip APPn кроме APP0/JFIF, COM, EXIF → check. False → ошибка. Работа блокирующая.
 */
object MealImages {
    const val MAX_SIDE = 1_280
    const val MAX_BYTES = 320 * 1024

    /** Готовые JPEG-байты производного файла; оригинал не трогаем. */
    fun derive(original: File): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("Не удалось прочитать фото")
        // Downsample decode, чтобы не поднимать полный оригинал при resize.
        var sample = 1
        // Doubles the sample while halving still leaves the long side at 1280 or more, so the
        // decode never drops below MAX_SIDE. For 4000 px, 4000/2 = 2000 gives sample 2, 4000/4 =
        // 1000 stops, and the decode is about 2000 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            original.path,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: error("Не удалось прочитать фото")
        val orientation = runCatching {
            ExifInterface(original.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        // Never upscales: scale is capped at 1. For a 2000 px decode, 1280/2000 = 0.64.
        var scale = min(1f, MAX_SIDE / max(decoded.width, decoded.height).toFloat())
        repeat(8) {
            // Поворот по EXIF + масштаб одной матрицей.
            val matrix = Matrix().apply {
                // The scale is uniform, so rotating or flipping afterwards keeps the long side
                // unchanged; a 90° turn only swaps width and height.
                postScale(scale, scale)
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
                }
            }
            val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            try {
                // A long side over MAX_SIDE throws here instead of trying a smaller scale.
                check(max(bitmap.width, bitmap.height) <= MAX_SIDE)
                for (quality in listOf(85, 75, 65, 55, 45)) { // пять шагов качества
                    val out = ByteArrayOutputStream()
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
                    // Size is measured after stripping, because only the stripped bytes are
                    // returned.
                    val bytes = strip(out.toByteArray())
                    if (bytes.size <= MAX_BYTES) {
                        // This is the Boolean check(ByteArray) below, not Kotlin's check.
                        if (!check(bytes)) error("derived_jpeg_invalid") // локальная защита от брака
                        return bytes
                    }
                }
            } finally {
                // createBitmap can hand back decoded itself; recycling it would break the next
                // pass.
                if (bitmap !== decoded) bitmap.recycle()
            }
            // Eight passes cover scales down to 0.8^7 ≈ 0.21 of the first, about 268 px.
            scale *= 0.8f // 1280 → 1024 → 819 → …
        }
        error("Фото не удалось уменьшить до 320 КиБ")
    }

    /** Вырезает сегменты APP1–APP15 (в т.ч. EXIF), COM и APP0 без JFIF. */
    fun strip(b: ByteArray): ByteArray {
        require(b.size >= 4 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) { "not_jpeg" }
        val out = ByteArrayOutputStream()
        out.write(b, 0, 2)
        var i = 2
        while (true) {
            check(i + 3 < b.size) { "not_jpeg" }
            require(b[i] == 0xFF.toByte()) { "not_jpeg" }
            val marker = b[i + 1].toInt() and 0xFF
            // Everything from SOS through EOI is copied unchanged.
            if (marker == 0xDA) { // SOS — дальше сжатые данные, копируем как есть
                out.write(b, i, b.size - i)
                return out.toByteArray()
            }
            val length = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            // Length counts its own two bytes but not the marker, so a segment spans length + 2.
            require(length >= 2 && i + 2 + length <= b.size) { "not_jpeg" }
            // The identifier is the 5 bytes "JFIF\0" after the length field, hence length ≥ 2 + 5.
            val isAppnJfif = marker == 0xE0 && length >= 7 &&
                String(b, i + 4, 5, Charsets.ISO_8859_1) == "JFIF\u0000"
            val drop = (marker in 0xE1..0xEF) || marker == 0xFE || (marker == 0xE0 && !isAppnJfif)
            if (!drop) out.write(b, i, length + 2)
            i += 2 + length
        }
    }

    /** Возвращает false, если хоть что-то запрещено правилами. */
    fun check(b: ByteArray): Boolean {
        if (b.size > MAX_BYTES || b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return false
        var i = 2; var sof = false; var sos = false
        while (true) {
            if (i + 1 >= b.size || unsignedAt(b, i) != 0xFF) return false
            var marker = unsignedAt(b, i + 1); i += 2
            while (marker == 0xFF) { // допустимые 0xFF fill-байты между маркерами
                if (i >= b.size) return false
                marker = unsignedAt(b, i); i++
            }
            // EOI is accepted only as the final byte, after one frame and a scan.
            if (marker == 0xD9) return sof && sos && i == b.size // EOI — только в конце
            if (marker == 0x01 || marker in 0xD0..0xD8) return false // сегмент без длины
            if (i + 1 >= b.size) return false
            val length = (unsignedAt(b, i) shl 8) or unsignedAt(b, i + 1)
            // Here i points at the length field, so i + length is the segment end.
            if (length < 2 || i + length > b.size) return false
            when {
                marker == 0xE0 -> { // только APP0 с identifier JFIF
                    if (length < 7 || String(b, i + 2, 5, Charsets.ISO_8859_1) != "JFIF\u0000") return false
                }
                marker in 0xE1..0xEF || marker == 0xFE -> return false // APP 1–15 и COM запрещены
                marker == 0xC0 || marker == 0xC1 || marker == 0xC2 -> { // baseline / extended / progressive
                    // Length 8 covers length, precision, height, width and component count.
                    if (sof || length < 8) return false // один frame
                    val height = (unsignedAt(b, i + 3) shl 8) or unsignedAt(b, i + 4)
                    val width = (unsignedAt(b, i + 5) shl 8) or unsignedAt(b, i + 6)
                    if (width < 1 || height < 1 || max(width, height) > MAX_SIDE) return false
                    sof = true
                }
                marker == 0xC4 || marker == 0xDB || marker == 0xDD || marker == 0xCC -> { // DHT/DQT/DRI/DAC допустимы
                }
                marker == 0xDA -> { // SOS — за ним следует скан до следующего маркера
                    if (!sof) return false
                    sos = true
                    i += length
                    while (true) {
                        if (i + 1 >= b.size) return false
                        if (unsignedAt(b, i) == 0xFF) {
                            val next = unsignedAt(b, i + 1)
                            // FF00 is a stuffed byte, and RST0–7 and FF fill stay inside the scan.
                            // Any other marker ends the scan with i left on it.
                            if (next != 0x00 && next !in 0xD0..0xD7 && next != 0xFF) {
                                break // конец скана — снова маркерный уровень
                            }
                        }
                        i++
                    }
                    // Skips i += length, since i already sits past the scan.
                    continue
                }
                else -> return false // прочие маркеры запрещены
            }
            i += length
        }
    }

    private fun unsignedAt(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

    /** Последовательность маркеров сегментного уровня (до SOS включительно). */
    fun markers(b: ByteArray): List<Int> {
        val out = mutableListOf<Int>()
        var i = 2
        // Starts after SOI without checking it and stops at the first byte that isn't a marker.
        while (i + 3 < b.size && b[i] == 0xFF.toByte()) {
            val marker = b[i + 1].toInt() and 0xFF
            out.add(marker)
            if (marker == 0xDA) break
            val length = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            i += 2 + length
        }
        return out
    }
}
