/*
 * Renders one lazy-list row per index as a text button labelled with the story's 1-based position
 * and its title, and each element must be a JSONObject. A click passes the coroutine scope, the
 * contents state, the pager state and the index to storyClick. The click lambda is cached in the
 * composer and rebuilt only when one of those inputs changes. The button label is composed in its
 * own skippable lambda.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ItemsIndexedContent43(private val items: List<Any?>,
                            private val contentsDelegate: MutableState<Any?>,
                            private val coroutineScope: CoroutineScope,
                            private val pagerState: PagerState) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Fills the scope (0x6) and index (0x30) bits of dirty the same way as a skippable item, then
     * skips only when dirty and 0x93 equals 0x92.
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
        val story = items[index] as JSONObject
        composer.startReplaceGroup(-0xc2a02a0)
        sourceInformation(composer, "CN(i,s)*203@19643L53,203@19697L41,203@19624L114:SavedReportUi.kt#opwq1h")
        sourceInformationMarkerStart(composer, 0x6af66526, "CC(remember):SavedReportUi.kt#9igjgp")
        // Reuse the remembered click handler unless one of its inputs changed
        val value = composer.changed(contentsDelegate) or composer.changedInstance(coroutineScope) or composer.changed(pagerState) or ((dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || dirty and 0x30 == 0x20)
        var cachedValue2 = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, as on the first pass.
        if (value || cachedValue2 === Composer.Empty) {
            val newClick = { storyClick(coroutineScope, contentsDelegate, pagerState, index) }
            composer.updateRememberedValue(newClick)
            cachedValue2 = newClick
        }
        @Suppress("UNCHECKED_CAST")
        val onClick: Function0<Unit> = cachedValue2 as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        TextButton(onClick, null, false, null, null, null, null, null, null, rememberComposableLambda(0x6533c78e, true, { _: RowScope, titleComposer: Composer, titleChanged: Int ->
            sourceInformation(titleComposer, "C203@19698L39:SavedReportUi.kt#opwq1h")
            // The label may be skipped only when bit 0x10 is set and bit 0x1 is clear.
            if (!titleComposer.shouldExecute(titleChanged and 0x11 != 0x10, titleChanged and 0x1)) {
                titleComposer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(0x6533c78e, titleChanged, -0x1, "app.ralrevel.preview.StoryViewer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedReportUi.kt:203)")
                }
                // Index 0 with title Intro shows "1. Intro"; if the title key is missing,
                // getString throws JSONException.
                Text_Nvy7gAk("${index + 1}. " + story.getString("title"), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, titleComposer, 0, 0, 0x3fffe)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }, composer, 0x36), composer, 0x30000000, 0x1fe)
        // Matches startReplaceGroup above and is reached only when the body ran.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
