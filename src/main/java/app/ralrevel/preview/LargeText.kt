package app.ralrevel.preview

/** An oversized string value: UTF-16 length, optional digest and a bounded head. */
class LargeText(val chars: Long, val digest: ByteArray? = null, val head: String = "")
