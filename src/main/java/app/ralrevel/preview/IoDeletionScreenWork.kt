/*
 * Runs each read block on Dispatchers.IO and suspends the caller until it returns its value.
 */
package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads on the IO dispatcher. */
object IoDeletionScreenWork : DeletionScreenWork {
    override suspend fun <T> read(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
