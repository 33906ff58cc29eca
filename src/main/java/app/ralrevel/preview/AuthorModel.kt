package app.ralrevel.preview

/** Точное представление Double: 16 шестнадцатеричных цифр его битов. */
internal fun bits(value: Double?): String? =
    value?.let { java.lang.Long.toUnsignedString(java.lang.Double.doubleToRawLongBits(it), 16).padStart(16, '0') }

/** Обратное к [bits]: Double из 16-ричной строки битов. */
internal fun number(value: String?): Double? =
    value?.let { java.lang.Double.longBitsToDouble(java.lang.Long.parseUnsignedLong(it, 16)) }
@JvmName("bitsOf") internal fun Double?.bits(): String? = bits(this)
@JvmName("numberOf") internal fun String?.number(): Double? = number(this)
@JvmName("numericOf") internal fun String.numeric(): Double? = numeric(this)

/**
 * Допустимый числовой ввод: пусто = не задано; число через запятую/точку,
 * конечное ≥ 0 (ноль допустим; отрицательное и мусор — исключение).
 */
internal fun numeric(text: String): Double? {
    if (text.isBlank()) return null
    // The comma becomes a dot, so "2,5" gives 2.5. Text that is not a number throws.
    val value = text.replace(',', '.').toDouble()
    // NaN and infinities are also rejected; zero passes.
    require(value.isFinite() && value >= 0) { "Введите конечное неотрицательное число" }
    return value
}
