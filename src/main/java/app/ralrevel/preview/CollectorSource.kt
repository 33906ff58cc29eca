/*
 * Names the two collected sources, each with a status label and an error-journal stage key.
 */
package app.ralrevel.preview

internal enum class CollectorSource(
    val label: String,
    val stage: String,
) {
    HEALTH("Health Connect", "collector_health"),

    PHONE("Статистика приложений Android", "collector_phone");
}
