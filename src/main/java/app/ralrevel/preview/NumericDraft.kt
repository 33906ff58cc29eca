package app.ralrevel.preview

import kotlin.math.abs

// A numeric form field's text draft. `text` follows the input; `observed` is the model value last seen,
// so a model change rewrites the text only when it differs from what was observed.
// `wholeFood` renders the model through foodQuantity instead of numericText.
class NumericDraft(initial: Double?, text: String? = null, private val wholeFood: Boolean = false) {
    // `text`, when given, overrides only the first rendering; `observed` still starts at the initial model value.
    private fun modelText(value: Double?): String =
        if (wholeFood) foodQuantity(value) ?: "" else numericText(value)

    var text: String = text ?: modelText(initial)
        private set

    // The value last seen from the model, not the parsed text.
    var observed: Double? = initial
        private set

    /**
     * Parses the current text again on every read.
     */
    val valid: Boolean get() = runCatching { numeric(text) }.isSuccess

    // `text` takes the input at once; `observed` follows a valid parse only.
    fun input(raw: String): Result<Double?> {
        text = raw
        // A failed parse leaves `observed` alone, so the invalid text stays until the model moves
        // to another value.
        return runCatching { numeric(raw) }.onSuccess { observed = it }
    }

    // Rewrites `text` only when the model differs from the observed value. Returns whether it did.
    fun receive(model: Double?): Boolean {
        // When the model echoes a value just typed, it matches `observed`, so text like "1.50" is
        // not rewritten to "1.5".
        if (model == observed) return false
        observed = model
        text = modelText(model)
        return true
    }
}

// Whole finite values below 1e15 render without a fractional part; null renders empty.
fun numericText(v: Double?): String =
    v?.let { if (it.isFinite() && it % 1.0 == 0.0 && abs(it) < 1E15) it.toLong().toString() else it.toString() } ?: ""
