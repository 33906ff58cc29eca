/*
 * Holds five fixed RowScope label bodies. Each emits one Text whose content comes from tr, called
 * with an escaped string first and an English phrase second. Every field is built once, when the
 * object is first accessed, so any caller that passes one of them as a row content slot gets the
 * same instance each time.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Button labels used by the source controls, kept as shared composable lambdas.
@Suppress("UNCHECKED_CAST")
internal object SourceControlsLabels {
    /**
     * The number in the field name matches the key passed to composableLambdaInstance. The
     * unchecked cast, allowed by the Suppress annotation, types the lambda as a function of
     * RowScope, Composer and Int so that it can sit in a plain field.
     */
    internal val `lambda$-2007959585`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2007959585, false) @Composable { _: RowScope ->
        Text(text=tr(
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f",
            "Set up access"
        ))
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * The RowScope receiver is ignored: the label only emits text, and arranging it in the row is
     * left to whatever places the slot.
     */
    internal val `lambda$-1559615492`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1559615492, false) @Composable { _: RowScope ->
        Text(text=tr(
            "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0444\u043e\u043d\u043e\u0432\u043e\u0435 \u0447\u0442\u0435\u043d\u0438\u0435",
            "Allow background reading"
        ))
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * Only this pair carries a product name, Health Connect, as plain Latin text inside the
     * escaped first argument.
     */
    internal val `lambda$-204178754`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-204178754, false) @Composable { _: RowScope ->
        Text(text=tr(
            "\u041e\u0442\u043a\u0440\u044b\u0442\u044c Health Connect",
            "Open Health Connect"
        ))
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-85318745`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-85318745, false) @Composable { _: RowScope ->
        Text(text=tr(
            "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0435",
            "Allow usage access"
        ))
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the last of the five labels, and its pair follows the same order as the others.
     */
    internal val `lambda$-1703710712`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1703710712, false) @Composable { _: RowScope ->
        Text(text=tr(
            "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0438\u0441\u0438",
            "Retry rejected entries"
        ))
    } as Function3<RowScope, Composer, Int, Unit>
}
