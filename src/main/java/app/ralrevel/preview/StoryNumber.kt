/*
 * Label strips trailing zeros: exact "12.50" shows as "12.5", and "100.0" as "100".
 */
package app.ralrevel.preview

import java.math.BigDecimal

data class StoryNumber(val exact: String, val chart: Double) {
  val label: String
    get() = BigDecimal(exact).stripTrailingZeros().toPlainString()
}
