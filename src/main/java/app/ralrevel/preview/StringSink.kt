/*
 * Declares begin, chunk and end callbacks for receiving text as character arrays with a count.
 */
package app.ralrevel.preview

interface StringSink {
    fun begin()
    fun chars(chunk: CharArray, count: Int)
    fun end()
}
