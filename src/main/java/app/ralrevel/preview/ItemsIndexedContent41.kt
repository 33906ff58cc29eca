/*
 * Renders one lazy-list row per index: the element must be an IntRange, and it is shown in a
 * surface-colored card with 20dp rounded corners whose body comes from StoryCardContent, which
 * also gets text, storyIndex and the row index. The skip check and the trace events wrap this
 * work.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape_0680j_4
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

class ItemsIndexedContent41(private val items: List<Any?>,
                            private val text: String,
                            private val storyIndex: Int) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Bits 0x6 track scope and bits 0x30 track index, and they are filled from composer.changed
     * only when the caller left them zero. For example, changed 0x92 keeps both, dirty and 0x93
     * equals 0x92, and so the body may be skipped.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0x6 == 0) dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (!composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(0x799532c4, dirty, -0x1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        }
        // Any element that is not an IntRange makes this cast throw ClassCastException.
        val range = items[index] as IntRange
        composer.startReplaceGroup(0x2c843d08)
        sourceInformation(composer, "CN(i,r)*174@15628L11,174@15588L60,174@15682L134,174@15563L253:SavedReportUi.kt#opwq1h")
        val colors = CardDefaults.cardColors_ro_MJ88(MaterialTheme.getColorScheme(composer,
                MaterialTheme.`$stable`).getSurface_0d7_KjU(), 0L, 0L, 0L, composer, CardDefaults.`$stable` shl 12, 14)
        // Rounded card whose body is drawn by the story card content lambda
        Card(null, RoundedCornerShape_0680j_4(Dp.constructor_impl(20f)), colors, null, null,
                rememberComposableLambda(-472491632, true, StoryCardContent(range, text, storyIndex, index), composer, 0x36),
                composer, 0x30000, 0x19)
        // Closes the group opened before the card; the early return comes before that group is
        // opened, so no group is left open.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
