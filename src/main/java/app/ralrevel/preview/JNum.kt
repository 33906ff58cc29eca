/*
 * Holds a JSON number's text; two tokens are equal when the texts match or both parse within
 * DECIMAL_MAX magnitude and compare equal, so 1.0 equals 1.00.
 */
package app.ralrevel.preview

import java.math.BigDecimal

/** Exact numeric token: equal when the text matches or the decimal values compare equal. */
class JNum(val text: String) {
    val dec: BigDecimal? get() = runCatching { BigDecimal(text) }.getOrNull()?.takeIf {
        it.abs() <= DECIMAL_MAX
    }

    val integer: Boolean get() = INTEGER.matches(text) && dec != null

    override fun equals(other: Any?): Boolean =
        other is JNum &&
            (text == other.text || dec != null && other.dec != null && dec!!.compareTo(other.dec!!) == 0)

    /**
     * Constant, because equal values may differ in text and scale.
     */
    override fun hashCode(): Int = 0

    override fun toString(): String = text

    companion object {
        val DECIMAL_MAX: BigDecimal = BigDecimal("79228162514264337593543950335")
        private val INTEGER = Regex("-?[0-9]+")
    }
}
