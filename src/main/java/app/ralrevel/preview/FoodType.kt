package app.ralrevel.preview

/**
 * Тип еды: код, русское название, картинка и дополнительные варианты для поиска.
 */

data class FoodType(
    val code: String,
    /** Русское название. */
    val ru: String,
    val image: Int,
    /**
     * Дополнительные варианты поиска, через `|`.
     */
    val aliases: String = "",
    /** A type listed before its picture and nutrition exist: shown, but not selectable. */
    val unimplemented: Boolean = false,
) {

    /** Английское название, выведенное из кода. */
    val en: String
        get() = code.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

    /**
     * Слова для поиска: русское и английское названия и алиасы без пустых,
     * приведённые через `foodNameKey`.
     */
    val words: List<String> =
        (listOf(ru, en) + aliases.split('|'))
            .filter { it.isNotBlank() }
            .map(::foodNameKey)
}
