/*
 * Validates streamed characters as padded standard Base64. begin resets state for reuse, and ok
 * requires a total length divisible by four.
 */
package app.ralrevel.preview

internal class Base64Sink : StringSink {
    private var count = 0L; private var padding = 0; private var bad = false
    override fun begin() { count = 0; padding = 0; bad = false }
    override fun chars(chunk: CharArray, count: Int) {
        for (i in 0 until count) {
            val c = chunk[i]
            this.count++
            when {
                c == '=' -> if (++padding > 2) bad = true
                // Any character after an '=' invalidates the input, so "ab=c" fails.
                padding > 0 -> bad = true
                c !in 'A'..'Z' && c !in 'a'..'z' && c !in '0'..'9' && c != '+' && c != '/' -> bad = true
            }
        }
    }

    override fun end() {}
    val ok: Boolean get() = !bad && count % 4 == 0L
}
