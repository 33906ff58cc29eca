/*
 * Keeps the set of dismissed onboarding scopes in one JSON file. Both methods lock the instance; a
 * missing or unparsable file reads as nothing dismissed, and each write replaces the whole file
 * with the merged list.
 */
package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class OnboardingDismissStore(private val file: File) {
    @Synchronized
    fun isDismissed(scope: String): Boolean {
        // A blank scope is never reported as dismissed and never stored.
        if (!file.isFile || scope.isBlank()) return false
        val state = runCatching { parseJson(file.readBytes()).jObj() }.getOrNull() ?: return false
        return (state["dismissedScopes"].jArr()?.mapNotNull { it as? String } ?: emptyList()).toSet().contains(scope)
    }

    @Synchronized
    @Throws(IOException::class)
    fun markDismissed(scope: String) {
        if (scope.isBlank()) return
        // An unparsable file counts as empty, so the rewrite keeps only the new scope.
        val existing = if (file.isFile) {
            runCatching { parseJson(file.readBytes()).jObj() }.getOrNull()
                ?.get("dismissedScopes")?.jArr()?.mapNotNull { it as? String }.orEmpty()
        } else emptyList()
        // Existing ["b","a"] plus "a" writes ["a","b"], so repeating a scope changes nothing.
        val bytes = backupCanonical(mapOf("dismissedScopes" to (existing + scope).distinct().sorted()))
        file.parentFile?.mkdirs()
        // Write to a sibling file, sync it, then move it over the store atomically.
        val temporary = File("${file.path}.new")
        temporary.outputStream().use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
