package app.ralrevel.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray

// State readers and writers, a lookup of a stored author food reference, and helpers
// that pass an updated meal along for the meal form.

private fun readPageIndex(state: MutableIntState): Int =
    state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String =
    state.value

private fun readOtherFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOptionalInt(state: MutableState<Int?>): Int? =
    state.value

private fun readReferences(
    state: MutableState<ArrayList<String?>>,
): ArrayList<String?> =
    state.value

// A stored reference is a JSON pair: when its first food equals the given one,
// the second food is returned in its place.
private fun referenceFor(
    state: MutableState<ArrayList<String?>>,
    index: Int,
    changed: AuthorFoodValue,
): AuthorFoodValue {
    // A missing index or an empty string counts as no reference, so the changed food comes back as
    // given.
    val reference = readReferences(state).getOrNull(index)?.takeIf(String::isNotEmpty)
    return if (reference != null) {
        // The string must parse as a JSON array holding objects at positions 0 and 1; otherwise
        // org.json throws a JSONException.
        val array = JSONArray(reference)
        val old = AuthorFoodValue.read(array.getJSONObject(0))
        if (old == changed) {
            AuthorFoodValue.read(array.getJSONObject(1))
        } else {
            changed
        }
    } else {
        changed
    }
}

private fun change(
    onChange: (AuthorMealValue) -> Unit,
    meal: AuthorMealValue,
    foods: List<AuthorFoodValue>,
) {
    // Every update goes through withPositions before it reaches onChange.
    onChange(withPositions(meal, foods))
}

private fun add(
    foods: List<AuthorFoodValue>,
    onChange: (AuthorMealValue) -> Unit,
    meal: AuthorMealValue,
    food: AuthorFoodValue,
    sourceReference: String?,
) {
    change(
        onChange = onChange,
        meal = meal,
        foods = foods + food.from(sourceReference),
    )
}
