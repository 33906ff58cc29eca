/*
 * Turns plain Kotlin values into compact JSON bytes: backupJsonText collects text from
 * writeJsonValue, which recurses through maps and lists and sends keys and strings through
 * writeJsonString for escaping.
 */
package app.ralrevel.preview

/** Compact JSON text, UTF-8 encoded, for maps, lists, strings, booleans and numbers. */
fun backupJsonText(v: Any?): ByteArray = buildString { writeJsonValue(this, v) }.toByteArray()

private fun writeJsonString(sb: StringBuilder, s: String) {
  sb.append('"')
  for (ch in s) {
    when {
      ch == '"' -> sb.append("\\\"")
      ch == '\\' -> sb.append("\\\\")
      ch < ' ' -> sb.append("\\u%04x".format(ch.code))
      else -> sb.append(ch)
    }
  }
  sb.append('"')
}

private fun writeJsonValue(sb: StringBuilder, v: Any?) {
  when (v) {
    null -> sb.append("null")
    is Map<*, *> -> {
      sb.append('{')
      var first = true
      for ((k, value) in v) {
        if (!first) sb.append(',')
        // Keys must be strings or this cast throws; entries are written in the map's own iteration
        // order, with no sorting.
        writeJsonString(sb, k as String)
        sb.append(':')
        writeJsonValue(sb, value)
        first = false
      }
      sb.append('}')
    }
    is List<*> -> {
      sb.append('[')
      var first = true
      for (item in v) {
        if (!first) sb.append(',')
        writeJsonValue(sb, item)
        first = false
      }
      sb.append(']')
    }
    is String -> writeJsonString(sb, v)
    is Boolean -> sb.append(v)
    is JNum -> sb.append(v.text)
    is LargeText -> throw BackupFault("archive_invalid")
    else -> sb.append(v.toString())
  }
}
