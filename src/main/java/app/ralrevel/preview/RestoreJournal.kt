package app.ralrevel.preview

/**
 * Derives a log-safe display name: control characters dropped, at most 200
 * characters kept. Null when the input is null or the result is blank.
 */
fun restoreDisplayName(raw: String?): String? =
    raw?.filterNot { it.code < 32 || it.code == 127 }?.take(200)?.takeIf(String::isNotBlank)
