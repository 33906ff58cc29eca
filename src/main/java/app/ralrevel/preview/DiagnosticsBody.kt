/*
 * Suspends on the supplied producer and returns its text unchanged.
 */
package app.ralrevel.preview

internal suspend fun awaitDiagnosticsBody(text: suspend () -> String): String = text()
