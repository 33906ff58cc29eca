package app.ralrevel.preview

/**
 * Разбор строки списка: отступ, маркер списка, остаток.
 */
internal data class ListMatch(val indent: Int, val ordered: String?, val rest: String)
