package app.ralrevel.preview

/** Сохранённая строка порции: id, поколение, цель и сама порция в байтах. */
data class MealPortionRow(val id: ByteArray, val generation: Long, val target: ByteArray, val portion: ByteArray)
