/*
 * Parses and checks a ZIP archive's central directory under strict layout rules, then opens entry
 * payloads. readDirectory finds the end record in the last 22 bytes and follows the zip64 locator
 * when a field holds its all-ones marker. It then hands the directory bytes to readRecords, and
 * verify matches every local header and requires the entries to fill the file up to the directory
 * with no gaps. open and dataOffset depend on that check having passed. Every rejection throws
 * BackupFault.
 */
package app.ralrevel.preview

import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object ZipStrict {
    /**
     * Returns the entries with the directory offset. maxEntries and maxDirectoryBytes are enforced
     * before any directory record is read.
     */
    fun readDirectory(
        f: ArchiveFile,
        maxEntries: Int,
        maxDirectoryBytes: Long,
    ): Pair<List<ZipEntryInfo>, Long> {
        val length = f.length
        if (length < 22) throw BackupFault("zip_structure")
        // Reading at a fixed position in the last 22 bytes leaves no room for an archive comment,
        // which the zero comment length check confirms.
        val eocdPosition = length - 22
        // The central directory must end exactly where the end record (or its zip64 form) starts.
        var directoryEnd = eocdPosition
        val eocd = wrap(f.readAt(eocdPosition, 22))
        // The record needs its signature, a zero comment length and zero disk numbers, so only
        // single-disk archives pass.
        if (eocd.getInt(0) != 0x06054b50 ||
            eocd.unsignedShort(20) != 0 ||
            eocd.unsignedShort(4) != 0 ||
            eocd.unsignedShort(6) != 0
        ) {
            throw BackupFault("zip_structure")
        }
        var count = eocd.unsignedShort(10).toLong()
        var directorySize = eocd.unsignedInt(12)
        var directoryOffset = eocd.unsignedInt(16)
        if (eocd.unsignedShort(8).toLong() != count) throw BackupFault("zip_structure")
        // Any all-ones field switches to the zip64 record, whose values replace all three.
        if (count == 0xFFFFL || directorySize == 0xFFFFFFFFL || directoryOffset == 0xFFFFFFFFL) {
            // 98 is the 22-byte end record, plus the 20-byte locator, plus the 56-byte zip64
            // record.
            if (length < 98) throw BackupFault("zip_structure")
            val locatorPosition = length - 42
            val locator = wrap(f.readAt(locatorPosition, 20))
            if (locator.getInt(0) != 0x07064b50 || locator.getInt(4) != 0 || locator.getInt(16) != 1) {
                throw BackupFault("zip_structure")
            }
            val zip64Position = locator.getLong(8)
            // The zip64 record must end exactly where the locator starts. Its size field must then
            // be 44, which is 56 minus the 12 bytes of signature and size field.
            if (zip64Position != locatorPosition - 56) throw BackupFault("zip_structure")
            directoryEnd = zip64Position
            val zip64 = wrap(f.readAt(zip64Position, 56))
            if (zip64.getInt(0) != 0x06064b50 ||
                zip64.getLong(4) != 44L ||
                zip64.getInt(16) != 0 ||
                zip64.getInt(20) != 0 ||
                zip64.getLong(24) != zip64.getLong(32)
            ) {
                throw BackupFault("zip_structure")
            }
            count = zip64.getLong(32)
            directorySize = zip64.getLong(40)
            directoryOffset = zip64.getLong(48)
        }
        // For example, offset 1,000 and size 200 pass only if the end record, or the zip64 record,
        // starts at 1,200. The count bound also keeps count.toInt() below lossless.
        if (count !in 1L..maxEntries.toLong() ||
            directorySize !in 0..maxDirectoryBytes ||
            directoryOffset < 0 ||
            directoryOffset + directorySize != directoryEnd
        ) {
            throw BackupFault("zip_structure")
        }
        val entries = readRecords(
            BufferedInputStream(f.region(directoryOffset, directorySize), 65_536),
            directorySize,
            count.toInt(),
        )
        verify(f, entries, directoryOffset)
        return entries to directoryOffset
    }

    /**
     * Reads records until exactly size bytes are consumed, and a negative count skips the count
     * checks. Inside the loop, size names the entry's uncompressed size, while the loop condition
     * and the final check use the parameter.
     */
    fun readRecords(s: InputStream, size: Long, count: Int = -1): List<ZipEntryInfo> {
        // Fills the whole array or fails when the stream ends early.
        fun exactly(stream: InputStream, bytes: ByteArray) {
            var position = 0
            while (position < bytes.size) {
                val read = stream.read(bytes, position, bytes.size - position)
                if (read < 0) throw BackupFault("zip_structure")
                position += read
            }
        }

        val entries = ArrayList<ZipEntryInfo>()
        var consumed = 0L
        val header = ByteArray(46)
        while (consumed < size) {
            exactly(s, header)
            consumed += 46
            val record = wrap(header)
            if (record.getInt(0) != 0x02014b50) throw BackupFault("zip_structure")
            val version = record.unsignedShort(6)
            val flag = record.unsignedShort(8)
            val method = record.unsignedShort(10)
            val crc = record.unsignedInt(16)
            val compressedSize = record.unsignedInt(20)
            val size = record.unsignedInt(24)
            val nameLength = record.unsignedShort(28)
            val extraLength = record.unsignedShort(30)
            val disk = record.unsignedShort(32)
            var offset = record.unsignedInt(42)
            // Allowed are only the UTF-8 name flag, methods 0 or 8, needed versions 20 or 45, and
            // zero fields at offsets 32 through 41. 32-bit size markers fail because only the
            // offset may move into an extra field.
            if (flag != 0x0800 ||
                method != 0 && method != 8 ||
                version != 20 && version != 45 ||
                disk != 0 ||
                nameLength !in 1..255 ||
                record.unsignedShort(34) != 0 ||
                record.unsignedShort(36) != 0 ||
                record.getInt(38) != 0 ||
                compressedSize == 0xFFFFFFFFL ||
                size == 0xFFFFFFFFL ||
                method == 0 && compressedSize != size
            ) {
                throw BackupFault("zip_structure")
            }
            val rawName = ByteArray(nameLength)
            exactly(s, rawName)
            consumed += nameLength.toLong()
            // Malformed UTF-8 fails as zip_name, not zip_structure.
            val name = strictUtf8(rawName) ?: throw BackupFault("zip_name")
            if (extraLength != 0) {
                val extra = ByteArray(extraLength)
                exactly(s, extra)
                consumed += extraLength.toLong()
                val extraRecord = wrap(extra)
                // The only accepted extra field is 12 bytes long, with header id 1 and data size
                // 8, and holds a 64-bit offset. It is accepted only when the 32-bit offset holds
                // its marker.
                if (offset != 0xFFFFFFFFL ||
                    extraLength != 12 ||
                    extraRecord.unsignedShort(0) != 1 ||
                    extraRecord.unsignedShort(2) != 8
                ) {
                    throw BackupFault("zip_structure")
                }
                offset = extraRecord.getLong(4)
                // An offset that fits below the marker must not use the extra field.
                if (offset < 4_294_967_295L) throw BackupFault("zip_structure")
            } else if (offset == 0xFFFFFFFFL) {
                throw BackupFault("zip_structure")
            }
            entries += ZipEntryInfo(name, method, crc, compressedSize, size, offset)
            if (count >= 0 && entries.size > count) throw BackupFault("zip_structure")
        }
        // Fails when the records overshoot size or when there are fewer of them than count.
        if (consumed != size || count >= 0 && entries.size != count) {
            throw BackupFault("zip_structure")
        }
        return entries
    }

    /**
     * Walks the entries in directory order, each placed at the cursor: a 30-byte header, the name,
     * no extra field, then compressedSize bytes of data. For example, an entry at 0 with a 5-byte
     * name and 100 compressed bytes puts the next entry at 135. The last entry must end exactly at
     * directoryOffset.
     */
    private fun verify(f: ArchiveFile, entries: List<ZipEntryInfo>, directoryOffset: Long) {
        var cursor = 0L
        entries.forEach { entry ->
            if (entry.offset != cursor) throw BackupFault("zip_layout")
            val encodedName = entry.name.toByteArray()
            val localHeader = f.readAt(entry.offset, 30 + encodedName.size)
            val local = wrap(localHeader)
            // The local header must repeat the method, CRC, sizes and name bytes, with version 20
            // and only the UTF-8 flag set.
            if (local.getInt(0) != 0x04034b50 ||
                local.unsignedShort(4) != 20 ||
                local.unsignedShort(6) != 0x0800 ||
                local.unsignedShort(8) != entry.method ||
                local.unsignedInt(14) != entry.crc ||
                local.unsignedInt(18) != entry.compressedSize ||
                local.unsignedInt(22) != entry.size ||
                local.unsignedShort(26) != encodedName.size ||
                local.unsignedShort(28) != 0 ||
                !localHeader.copyOfRange(30, localHeader.size).contentEquals(encodedName)
            ) {
                throw BackupFault("zip_layout")
            }
            cursor = entry.offset + 30 + encodedName.size + entry.compressedSize
            if (cursor > directoryOffset) throw BackupFault("zip_layout")
        }
        if (cursor != directoryOffset) throw BackupFault("zip_layout")
    }

    /**
     * Deflated data (method 8) is wrapped in InflateRegion, while stored data is read from the
     * region directly.
     */
    fun open(f: ArchiveFile, e: ZipEntryInfo): CheckedEntry {
        val payload = f.region(dataOffset(e), e.compressedSize)
        val stream: InputStream = if (e.method == 8) InflateRegion(payload) else payload
        return CheckedEntry(stream, e)
    }

    /**
     * Valid only because verify rejects local extra fields. For example, offset 135 with a 5-byte
     * name gives 170.
     */
    fun dataOffset(e: ZipEntryInfo): Long = e.offset + 30 + e.name.toByteArray().size

    /**
     * Masks away sign extension, so a stored 0xFFFF reads as 65,535 rather than -1.
     */
    private fun ByteBuffer.unsignedShort(at: Int): Int = getShort(at).toInt() and 0xFFFF

    private fun ByteBuffer.unsignedInt(at: Int): Long = getInt(at).toLong() and 0xFFFFFFFFL

    private fun wrap(bytes: ByteArray): ByteBuffer =
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
}

/** Decodes UTF-8 that is well formed, or gives null for any malformed or unmappable byte. */
private fun strictUtf8(bytes: ByteArray): String? = try {
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
        .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
} catch (e: java.nio.charset.CharacterCodingException) {
    null
}
