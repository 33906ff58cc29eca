package app.ralrevel.preview

/**
 * A linked map keeps insertion order when iterated, so categories come out in this order, with
 * UNCLASSIFIED last.
 */
val memoryCategories = linkedMapOf(
    "PERSONAL" to "Личные сведения",
    "PREFERENCES" to "Предпочтения и ограничения",
    "ROUTINES" to "Привычки и распорядок",
    "PEOPLE" to "Люди и отношения",
    "PROJECTS" to "Работа и проекты",
    "HEALTH" to "Здоровье и самочувствие",
    "INTENTIONS" to "Решения и намерения",
    "EXPERIENCES" to "События и опыт",
    "UNCLASSIFIED" to "Не разобрано",
)

/**
 * An unknown code is shown as the raw code, so memoryLabel("OTHER") returns "OTHER". Only null
 * gives "Неизвестно".
 */
fun memoryLabel(value: String?): String =
    memoryCategories[value] ?: value ?: "Неизвестно"

fun memoryValidity(value: String?): String =
    mapOf(
        "CURRENT" to "Актуально",
        "HISTORICAL" to "В прошлом",
        "UNCERTAIN" to "Неопределённо",
    )[value] ?: value ?: "Неизвестно"

fun memoryScope(value: String?): String =
    mapOf(
        "STABLE" to "Устойчивое",
        "EPISODE" to "Датированное",
        "UNSPECIFIED" to "Не уточнено",
    )[value] ?: value ?: "Неизвестно"

/**
 * Takes no null, so an unknown relation always falls back to its raw code and never to
 * "Неизвестно".
 */
fun memoryRelation(value: String): String =
    mapOf(
        "RELATED" to "Связано",
        "REFINES" to "Уточняет",
        "REPLACES" to "Заменяет",
        "BELONGS_TO" to "Относится к",
    )[value] ?: value

// Picks the display label for a filter choice, depending on which filter it belongs to.
private fun memoryChoiceLabel(label: String, value: String?): String =
    when (label) {
        "Актуальность" -> if (value == null) "Все" else memoryValidity(value)
        "Тип" -> memoryLabel(value)
        "Временной характер" -> memoryScope(value)
        "Отношение" -> value?.let(::memoryRelation) ?: "Неизвестно"
        else -> value ?: "Все"
    }
