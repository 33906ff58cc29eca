/*
 * Builds the trailing actions of an entry sheet's top bar inside a row: an edit button when the
 * entry is editable, the entry menu while it is open, and a close button that is always shown. The
 * titleMode flag switches every accessibility label between English and Russian.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private fun entryTitle(titleDraft: MutableState<String>): String = titleDraft.value

@Composable
private fun RowScope.EntrySheetTopBarActions(
    entry: DayEntry,
    titleMode: Boolean,
    isEditable: Boolean,
    menuOpen: Boolean,
    onMenuDismiss: () -> Unit,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    graph: PreviewGraph,
    onMenuAction: (DayEntry, Boolean) -> Unit,
) {
    // Read-only entries skip the edit button entirely.
    if (isEditable) {
        IconButton(
            onClick = onEdit,
            modifier = Modifier.size(44.dp).testTag("detail-edit").semantics {
                // Entries with a non-user core that are not meals can only be renamed.
                contentDescription = if (entry.core != null && entry.core?.facts?.origin != "USER" && entry.kind != "meal") {
                    if (titleMode) "Change title" else "Изменить название"
                } else {
                    // Reached when core is null, origin is "USER", or kind is "meal"; for example,
                    // a meal with a non-user core still gets this label.
                    if (titleMode) "Edit entry" else "Редактировать запись"
                }
            },
        ) { AppIcon("ph_edit_line", null, 26.dp, LocalPreviewInk.current.TextPri) }
    }
    // The caller owns menuOpen, so its onMenuDismiss must clear that flag for the menu to go away.
    if (menuOpen) EntryMenu(graph, entry, titleMode, onMenuAction, onMenuDismiss)
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(44.dp).testTag("detail-back").semantics {
            contentDescription = if (titleMode) "Close" else "Закрыть"
        },
    ) { AppIcon("ph_x_regular", null, 26.dp, LocalPreviewInk.current.TextPri) }
}
