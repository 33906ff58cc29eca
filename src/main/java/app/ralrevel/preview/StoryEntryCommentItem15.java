/*
 * Renders the comment row for one index of items: the int invoke reads that EntryComment and
 * passes it, the index and two remembered callbacks to StoryComment. One callback writes a pair
 * into exact and the other writes a LongText into original. The boxed invoke only unboxes and
 * delegates, and the dirty bits decide whether the body runs.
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

public final class StoryEntryCommentItem15 implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<EntryComment> items;
    private final MutableState<Pair<String, String>> exact;
    private final MutableState<LongText> original;

    public StoryEntryCommentItem15(List<EntryComment> items, MutableState<Pair<String, String>> exact,
            MutableState<LongText> original) {
        this.items = items;
        this.exact = exact;
        this.original = original;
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
        // Scope bits left unset by the caller are filled from composer.changed(scope): 4 if
        // changed, 2 if same.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Index bits are filled the same way, 32 or 16; StoryComment later receives these bits.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skipping needs the masked bits to equal 146; with changed 0 and nothing changed, dirty
        // is 18, so the first argument is true.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            EntryComment comment = items.get(index);
            composer.startReplaceGroup(-326111121);
            ComposerKt.sourceInformation(composer, "CN(i,c)*33@2564L10,33@2575L13,33@2547L41:StoryEntryUi.kt#opwq1h");
            ComposerKt.sourceInformationMarkerStart(composer, 1790596117, "CC(remember):StoryEntryUi.kt#9igjgp");
            Object rememberedExact = composer.rememberedValue();
            // Built only on this slot's first composition; later recompositions reuse the same
            // ExactPairUpdater9.
            if (rememberedExact == Composer.Companion.getEmpty()) {
                rememberedExact = new ExactPairUpdater9(exact);
                composer.updateRememberedValue(rememberedExact);
            }
            Function1 onExactLongPress = (Function1) rememberedExact;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 1790596472, "CC(remember):StoryEntryUi.kt#9igjgp");
            Object rememberedOriginal = composer.rememberedValue();
            // Likewise created once, in the next remembered slot, and reused afterwards.
            if (rememberedOriginal == Composer.Companion.getEmpty()) {
                rememberedOriginal = new OriginalTextUpdater(original);
                composer.updateRememberedValue(rememberedOriginal);
            }
            Function1 onOriginalLongPress = (Function1) rememberedOriginal;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // 0xd80 is 3 << 7 plus 3 << 10, marking the third and fourth arguments, both
            // callbacks, as static. dirty & 0x70 forwards the index bits unchanged, because index
            // is the second parameter both here and in StoryComment; the comment argument gets no
            // change bits.
            StoryEntryUiKt.StoryComment(comment, index, onExactLongPress, onOriginalLongPress, composer,
                    0xd80 | dirty & 0x70);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
