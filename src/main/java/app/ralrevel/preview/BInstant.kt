/*
 * Orders pairs by s, then n; since returns their exact difference as the s gap times 1_000_000_000
 * plus the n gap, computed in BigInteger so it cannot overflow.
 */
package app.ralrevel.preview

import java.math.BigInteger

data class BInstant(val s: Long, val n: Int) : Comparable<BInstant> {
    override fun compareTo(other: BInstant): Int =
        if (s != other.s) s.compareTo(other.s) else n.compareTo(other.n)

    /**
     * For example, (5, 100) since (3, 900) is 2,000,000,000 minus 800, which gives 1,999,999,200.
     */
    fun since(b: BInstant): BigInteger =
        BigInteger.valueOf(s).subtract(BigInteger.valueOf(b.s)).multiply(BigInteger.valueOf(1_000_000_000L))
            .add(BigInteger.valueOf((n - b.n).toLong()))
}
