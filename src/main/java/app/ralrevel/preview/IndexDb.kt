/*
 * Closable SQL handle with explicit transactions, statements, scalar queries and row lists.
 */
package app.ralrevel.preview

interface IndexDb : AutoCloseable {
    fun begin()
    fun commit()
    fun rollback()
    fun exec(sql: String, vararg args: Any?)
    fun scalar(sql: String, vararg args: Any?): Any?
    fun rows(sql: String, vararg args: Any?): List<Array<Any?>>
}
