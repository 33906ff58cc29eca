/*
 * Renders the row for one index of items: the int invoke reads that note, builds a label numbered
 * from 1 and a tag numbered from 0, and hands them to StoryValue with a remembered callback that
 * writes into exact. The dirty bits decide whether that body runs or the group is skipped.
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

public final class StoryEntryAuthorItem18 implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<String> items;
    private final MutableState<Pair<String, String>> exact;

    public StoryEntryAuthorItem18(List<String> items, MutableState<Pair<String, String>> exact) {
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
        // When the caller left the scope bits unset, composer.changed(scope) supplies 4 for
        // changed or 2 for same.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Likewise for index: 32 if it differs from the last composition, 16 if not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Example: with changed 0 and nothing changed, dirty is 18; 18 & 0x93 is 18, not 146, so
        // the first argument is true.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            String note = items.get(index);
            composer.startReplaceGroup(1422611311);
            ComposerKt.sourceInformation(composer, "CN(i,text)*34@2701L10,34@2635L76:StoryEntryUi.kt#opwq1h");
            String label = "Авторская правка " + (index + 1);
            String tag = "story-entry-author-" + index;
            ComposerKt.sourceInformationMarkerStart(composer, 738629394, "CC(remember):StoryEntryUi.kt#9igjgp");
            Object remembered = composer.rememberedValue();
            // Built once, on this slot's first composition; recompositions reuse the same
            // instance.
            if (remembered == Composer.Companion.getEmpty()) {
                remembered = new ExactPairUpdater10(exact);
                composer.updateRememberedValue(remembered);
            }
            Function1 onLongPress = (Function1) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // 3072 is 3 << 10, marking the fourth argument, the callback, as static; the three
            // strings are passed with no change bits.
            StoryEntryUiKt.StoryValue(label, note, tag, onLongPress, composer, 3072);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
