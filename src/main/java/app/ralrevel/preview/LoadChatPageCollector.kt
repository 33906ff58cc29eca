/*
 * Collects stamp values from a flow and passes each one to loadPage along with the state bundle
 * fixed at construction. It skips the load when the page for that stamp is already shown without
 * an error. lastLoadedStamp and viewState are read here for that check and are also handed to
 * loadPage as the same shared references.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class LoadChatPageCollector(
    private val lastLoadedStamp: Ref.LongRef,
    private val viewState: MutableState<ChatQueryViewState>,
    private val loadGate: TokenLoadGate,
    private val latestPage: Boolean,
    private val listState: LazyListState,
    private val en: Boolean,
    private val graph: PreviewGraph,
    private val filterState: ChatFilterState,
    private val composerDay: LocalDate,
    private val readerSource: ConversationReader,
    private val followTo: MutableState<String?>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Skip reloading when the page for this stamp is already shown without an error
        if (
            viewState.value.page != null &&
            value == lastLoadedStamp.element &&
            viewState.value.error == null
        ) {
            return
        }
        // A null page, an error or a new stamp all lead here, so a failed load is retried even
        // when the stamp repeats.
        loadPage(
            loadGate = loadGate,
            lastLoadedStamp = lastLoadedStamp,
            latestPage = latestPage,
            listState = listState,
            en = en,
            viewState = viewState,
            graph = graph,
            filterState = filterState,
            composerDay = composerDay,
            readerSource = readerSource,
            followTo = followTo,
        )
    }
}
