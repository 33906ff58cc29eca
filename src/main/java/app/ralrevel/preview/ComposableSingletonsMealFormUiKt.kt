/*
 * Supplies fixed composable content for a food and meal entry form: text labels, a back-arrow icon
 * and two empty slots. Each entry is built once, when the object is first accessed, and is then
 * shared. Every entry wraps its block with composableLambdaInstance under its own integer key with
 * tracked set to false, then casts the result to a plain composable function type. No entry holds
 * state or captures outer values, so they can be used in any order.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the composable lambdas of MealFormUi.kt as stable singletons so Compose
// can reuse them during recomposition instead of allocating new lambdas each time.
object ComposableSingletonsMealFormUi {
    /**
     * The key identifies this lambda's group in the composition, so each entry needs a distinct
     * one. The cast turns the returned wrapper into the function type the field declares.
     */
    internal val `lambda$1436409384`: @Composable () -> Unit = composableLambdaInstance(
        key = 1436409384,
        tracked = false,
        block = @Composable {
            // Passes a Russian string and an English string to tr; the label shown is whatever tr
            // returns.
            Text(text = tr("Что за еда", "What food"))
        }
    ) as @Composable () -> Unit
    /**
     * An empty block emits no UI when invoked, and the next entry is the same.
     */
    internal val `lambda$517910271`: @Composable () -> Unit = composableLambdaInstance(
        key = 517910271,
        tracked = false,
        block = @Composable {}
    ) as @Composable () -> Unit
    internal val `lambda$1465793769`: @Composable () -> Unit = composableLambdaInstance(
        key = 1465793769,
        tracked = false,
        block = @Composable {}
    ) as @Composable () -> Unit
    internal val `lambda$369225622`: @Composable () -> Unit = composableLambdaInstance(
        key = 369225622,
        tracked = false,
        block = @Composable {
            // Screen readers announce the contentDescription for this back arrow.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = tr("Назад", "Back")
            )
        }
    ) as @Composable () -> Unit
    /**
     * An underscore in the field name stands for the minus sign of a negative key, so key
     * -1830068649 gives lambda$_1830068649. The RowScope receiver lets this content go into slots
     * that run it inside a Row, such as a button's content.
     */
    internal val `lambda$_1830068649`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1830068649,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = tr("Повторить загрузку истории", "Retry loading history"))
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$734035511`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 734035511,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = tr("Пересчитать сохранённый итог по составу", "Recalculate saved total from items"))
        }
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$1103728315`: @Composable () -> Unit = composableLambdaInstance(
        key = 1103728315,
        tracked = false,
        block = @Composable {
            Text(text = tr("Название продукта", "Food name"))
        }
    ) as @Composable () -> Unit
    internal val `lambda$742099109`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 742099109,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = tr("Добавить в запись", "Add to meal"))
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * The same naming rule applies here: key -908448584 gives lambda$_908448584.
     */
    internal val `lambda$_908448584`: @Composable () -> Unit = composableLambdaInstance(
        key = -908448584,
        tracked = false,
        block = @Composable {
            Text(text = tr("Найти продукт или блюдо", "Find food or dish"))
        }
    ) as @Composable () -> Unit
    internal val `lambda$_579997579`: @Composable () -> Unit = composableLambdaInstance(
        key = -579997579,
        tracked = false,
        block = @Composable {
            Text(text = tr("Часто", "Frequent"))
        }
    ) as @Composable () -> Unit
    internal val `lambda$481941548`: @Composable () -> Unit = composableLambdaInstance(
        key = 481941548,
        tracked = false,
        block = @Composable {
            Text(text = tr("Недавние", "Recent"))
        }
    ) as @Composable () -> Unit
}
