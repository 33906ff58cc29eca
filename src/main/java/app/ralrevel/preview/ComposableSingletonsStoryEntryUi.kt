/*
 * Holds five fixed RowScope label bodies that each emit one Text with a literal escaped string and
 * no tr call. Every field is created once, when the object is first accessed, so callers reuse one
 * instance per label.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Text button labels used by the story entry UI, kept as shared composable lambdas.
@Suppress("UNCHECKED_CAST")
internal object StoryEntryUiLabels {
    /**
     * The key and the field suffix are the same number, so each lambda keeps a distinct key even
     * where its text repeats another.
     */
    internal val `lambda$1774477610`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1774477610, false) @Composable { _: RowScope ->
        Text(text="\u041f\u043e\u043b\u043d\u043e\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435")
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * This text is the same escaped string as in the labels keyed -302126624 and -2116892141. Each
     * label is still its own field, so changing one leaves the other two as they are.
     */
    internal val `lambda$1376626752`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1376626752, false) @Composable { _: RowScope ->
        Text(text="\u0427\u0438\u0442\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-302126624`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-302126624, false) @Composable { _: RowScope ->
        Text(text="\u0427\u0438\u0442\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e")
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * As in the other labels, the RowScope receiver goes unused and the string is passed straight
     * to Text.
     */
    internal val `lambda$1245270556`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1245270556, false) @Composable { _: RowScope ->
        Text(text="\u041f\u043e\u043b\u043d\u0430\u044f \u043f\u043e\u0434\u043f\u0438\u0441\u044c")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-2116892141`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2116892141, false) @Composable { _: RowScope ->
        Text(text="\u0427\u0438\u0442\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e")
    } as Function3<RowScope, Composer, Int, Unit>
}
