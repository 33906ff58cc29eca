@file:JvmName("FoodTypesKt")

package app.ralrevel.preview

/**
 * Ключ для сравнения названий: без крайних пробелов, в нижнем регистре,
 * «ё» заменена на «е», пробельные последовательности сжаты до одного пробела.
 */
fun foodNameKey(name: String): String =
    name.trim().lowercase().replace('ё', 'е').replace(Regex("""\s+"""), " ")
