package app.ralrevel.preview

/** Numeric wire token, kept verbatim. */
class ReportNumber(val token: String) {
    /** Exact value for integral tokens of at most 18 digits; null otherwise. */
    fun integral(): Long? {
        // A fraction or exponent rules out an exact result, even for "1.0".
        if (token.contains('.') || token.contains('e') || token.contains('E')) return null
        val digits = token.removePrefix("-")
        if (digits.length > 18) return null  // < 10^18 always fits a Long
        val value = digits.toLong()
        return if (token.startsWith("-")) -value else value
    }

    /**
     * Equality is textual, so "1" and "1.0" are different numbers.
     */
    override fun equals(other: Any?) = other is ReportNumber && other.token == token
    override fun hashCode() = token.hashCode()
    override fun toString() = token
}
