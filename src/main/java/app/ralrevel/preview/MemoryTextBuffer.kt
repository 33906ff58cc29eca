/*
 * Holds a whole text and edits it one part at a time, using the ranges archiveParts yields; index
 * names the open part, and start and end bound it in text.
 */
package app.ralrevel.preview

class MemoryTextBuffer(
  var text: String,
  var index: Int = 0,
  var start: Int = 0,
  var end: Int = -1
) {
  init {
    // A negative end means: open the part at index.
    if (this.end < 0) open(this.index)
    require(this.start in 0..this.text.length && this.end in this.start..this.text.length)
  }

  val count get() = archiveParts(text).size

  fun open(page: Int): String {
    val parts = archiveParts(text)
    // Out-of-range pages clamp to the first or last part, and an empty range opens as 0 until 0.
    index = page.coerceIn(0, parts.lastIndex)
    val range = parts[index]
    start = if (range.isEmpty()) 0 else range.first
    end = if (range.isEmpty()) 0 else range.last + 1
    return part
  }

  fun replace(part: String): String {
    text = text.substring(0, start) + part + text.substring(end)
    end = start + part.length
    return text
  }

  val part get() = text.substring(start, end)
}
