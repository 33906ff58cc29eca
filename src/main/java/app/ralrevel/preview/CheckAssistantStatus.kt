/*
 * Returns null when the status check succeeds, or a localized message, in English when en is true,
 * if the check throws.
 */
package app.ralrevel.preview

internal fun checkAssistantStatus(
    graph: PreviewGraph,
    local: AssistantLocal,
    en: Boolean,
): String? = runCatching {
    graph.assistant.check(local.id)
}.fold(
    onSuccess = { null },
    onFailure = {
        if (en) {
            "The status cannot be checked now"
        } else {
            "Проверить состояние сейчас нельзя"
        }
    },
)
