/*
 * Loads the return context on the IO dispatcher and stores it in the sheet state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun returnEntryCardSheetLoad(
    g: PreviewGraph,
    sheet: MutableState<ReturnContext?>,
) {

    // The state is written on the caller's dispatcher after withContext returns, and a null
    // context sets it to null.
    sheet.value = withContext(Dispatchers.IO) { returnEntryCardContext(g) }
}
