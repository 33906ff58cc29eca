package app.ralrevel.preview

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Количество еды отображается только целым числом, округлённым половиной вверх.
 * Недоступное/некорректное значение отображается как `—`.
 */

/** Без groupedFor результат не зависит от локали; groupedFor лишь группирует разряды. */
fun foodQuantity(value: Double?, groupedFor: Locale? = null): String? {
    // NaN and infinities return null, since BigDecimal.valueOf would throw on them.
    if (value == null || !value.isFinite()) return null
    // Rounds away from zero: 2.5 gives 3, -2.5 gives -3.
    val rounded = BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP)
    return if (groupedFor == null) {
        rounded.toPlainString()
    } else {
        NumberFormat.getIntegerInstance(groupedFor).format(rounded)
    }
}

fun foodAmount(value: Double?): String = foodQuantity(value) ?: "—"
