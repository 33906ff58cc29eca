package app.ralrevel.preview

/** Совпадение ссылки: подпись, цель и индекс, с которого продолжается разбор. */
internal data class LinkMatch(val label: String, val dest: String, val nextIndex: Int)
