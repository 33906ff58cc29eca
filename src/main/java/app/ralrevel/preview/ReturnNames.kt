/*
 * Derives names from a counter; for example, 3 gives "diary-preview-a3.db" and
 * "diary-preview-files-a3".
 */
package app.ralrevel.preview

object ReturnNames {
    fun db(n: Long) = "diary-preview-a$n.db"
    fun files(n: Long) = "diary-preview-files-a$n"
}
