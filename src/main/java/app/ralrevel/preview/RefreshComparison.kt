package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 於 IO 執行緒經 [PreviewGraph.personal] 取回目標之比較正本，後寫入狀態。
 *
 * @param graph 預覽用依賴圖。
 * @param editor 目標編輯器。
 * @param state 比較結果狀態。
 */
internal suspend fun refreshComparison(
    graph: PreviewGraph,
    editor: PersonalEditor,
    state: MutableState<PersonalEditor?>,
) {
    val result = withContext(Dispatchers.IO) { graph.personal.comparison(editor.id, "goal") }
    // Set after withContext returns, so the write runs on the caller's dispatcher, not IO.
    state.value = result
}
