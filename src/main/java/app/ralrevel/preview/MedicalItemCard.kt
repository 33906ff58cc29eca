/*
 * Builds the clickable card for one lazy-list row by looking up the header by index, so the index
 * must lie within items. The card's content is the header's text column, and its test tag joins a
 * fixed prefix with the address id.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class MedicalItemCard(
    private val items: List<MedicalHeader>,
    private val selected: MutableState<String?>,
    private val rev: MutableState<Long>,
    private val scopeState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val header = items[index]
        // Keyed on all four inputs, so the select action is rebuilt only when one of them changes.
        val onClick = remember(selected, header, rev, scopeState) {
            MedicalHeaderSelectAction(header, selected, rev, scopeState)
        }
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTag("medical-${header.address.id}"),
            content = { MedicalHeaderContent(header)(this) },
        )
    }
}
