/*
 * Renders the row for one index of items: the int invoke splits the stored pair into a label and a
 * value, adds a tag numbered from 0, and passes them to StoryValue with a remembered callback that
 * writes into exact. The boxed invoke only unboxes and delegates, and the dirty bits decide
 * whether that body runs.
 */
package app.ralrevel.preview;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class StoryEntryPairItem12 implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<Pair<String, String>> items;
    private final MutableState<Pair<String, String>> exact;

    public StoryEntryPairItem12(List<Pair<String, String>> items, MutableState<Pair<String, String>> exact) {
        this.items = items;
        this.exact = exact;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma");
        // Recomposition is skipped when neither the scope nor the index changed.
        int dirty;
        // If the caller gave no scope bits, composer.changed(scope) sets 4 when it changed and 2
        // otherwise.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The same for index with 32 and 16; these bits are not forwarded to StoryValue.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // A skip needs (dirty & 0x93) == 146; for example, changed 0 with scope and index
        // unchanged gives dirty 18, which does not match.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            Pair<String, String> pair = items.get(index);
            composer.startReplaceGroup(570033799);
            ComposerKt.sourceInformation(composer, "CN(i,app)*32@2489L10,32@2436L63:StoryEntryUi.kt#opwq1h");
            String label = pair.getFirst();
            String value = pair.getSecond();
            // The tag uses the raw 0-based index: index 2 gives story-entry-app-2.
            String tag = "story-entry-app-" + index;
            ComposerKt.sourceInformationMarkerStart(composer, 1126768487, "CC(remember):StoryEntryUi.kt#9igjgp");
            Object remembered = composer.rememberedValue();
            // Created only on this slot's first composition and reused on later recompositions.
            if (remembered == Composer.Companion.getEmpty()) {
                remembered = new ExactPairUpdater8(exact);
                composer.updateRememberedValue(remembered);
            }
            Function1 onLongPress = (Function1) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // 3072 is 3 << 10, so only the fourth argument, the callback, is marked static; label,
            // value and tag carry no change bits.
            StoryEntryUiKt.StoryValue(label, value, tag, onLongPress, composer, 3072);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
