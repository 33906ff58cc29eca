/*
 * Holds an app id with a mutable label and a mutable BigInteger nanos value.
 */
package app.ralrevel.preview

import java.math.BigInteger

data class SummaryApp(val id: String, var label: String, var nanos: BigInteger)
