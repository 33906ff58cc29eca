/*
 * Packs the accept handler's inputs into a zero-argument function object, so each call forwards
 * the range message, save callback, initial value and four shared MutableState holders to
 * foodDialogAccept.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

// Callable reference to FoodDialog's accept handler.
internal class AcceptRef(
    private val rangeError: String,
    private val onSave: (AuthorFoodValue) -> Unit,
    private val initial: AuthorFoodValue,
    private val values: MutableState<AuthorFoodValue>,
    private val error: MutableState<String>,
    private val unknown: MutableState<Boolean>,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        foodDialogAccept(rangeError, onSave, initial, values, error, unknown, name)
    }
}
