/*
 * Five button labels are each built once as a property of a singleton object, then re-exported
 * under readable top-level names. Each label is a RowScope extension that emits one Text, so it
 * fits the content slot of a row-based button such as TextButton. Because each object property is
 * initialized once, every reference gives the same lambda instance, and callers do not create a
 * new lambda on each recomposition.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Стабильные экземпляры содержимого кнопок TextButton в WeightHistoryUi.
internal object WeightHistoryLabels {
    /**
     * The key is the identity handed to the Compose runtime, and each of the five labels uses a
     * different key; all five pass tracked = false. The result is cast back to the plain
     * composable function type that callers expect.
     */
    internal val `lambda$53991241`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 53991241,
        tracked = false,
        block = @Composable fun RowScope.() {
            // The shown text comes from tr, which is given a Russian and an English string.
            Text(
                text = tr("Повторить загрузку измерений", "Retry loading")
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$2091098022`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2091098022,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = tr("Следующая страница измерений", "Next page of measurements")
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_948587468`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -948587468,
        tracked = false,
        block = @Composable fun RowScope.() {
            // Unlike the two labels above, this one and the two below use a fixed Russian string
            // with no English alternative.
            Text(
                text = "Повторить загрузку измерений"
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$627567362`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 627567362,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "Следующая страница измерений"
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1749846561`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1749846561,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "К началу периода"
            )
        }
    ) as @Composable RowScope.() -> Unit
}

/**
 * These aliases hold the same instances as the object properties, so both names refer to one
 * shared lambda.
 */
internal val weightHistoryRetryLabel = WeightHistoryLabels.`lambda$53991241`
internal val weightHistoryNextLabel = WeightHistoryLabels.`lambda$2091098022`
internal val dayMeasurementsRetryLabel = WeightHistoryLabels.`lambda$_948587468`
internal val dayMeasurementsNextLabel = WeightHistoryLabels.`lambda$627567362`
internal val dayMeasurementsPrevLabel = WeightHistoryLabels.`lambda$1749846561`
