/*
 * Wraps the food values, error state and range message so each call passes them, with the new
 * mass, to foodDialogMassChanged.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

// Callable reference to FoodDialog's mass-change handler.
internal class MassChangedRef(
    private val values: MutableState<AuthorFoodValue>,
    private val error: MutableState<String>,
    private val rangeError: String,
) : (Double?) -> Unit {
    override fun invoke(d: Double?) {
        foodDialogMassChanged(values, error, rangeError, d)
    }
}
