/*
 * Lets deletion screen code run a plain read block from a suspending call and get its result back.
 */
package app.ralrevel.preview

interface DeletionScreenWork {
    suspend fun <T> read(block: () -> T): T
}
