package app.ralrevel.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading value during composition makes this composable recompose when the state changes.
 */
private fun MutableState<SettingsEditor?>.ed() = value
private fun MutableState<List<String>>.ln() = value
private fun MutableState<String>.ti() = value
private fun MutableState<Boolean>.ready() = value
private fun MutableState<Boolean>.set(v: Boolean) { value = v }
private fun MutableState<Boolean>.draft() = value
private fun MutableState<Boolean>.setD(v: Boolean) { value = v }

// Shows the settings form once the editor is loaded and ready, otherwise a placeholder.
@Composable
private fun settingsSheetContent(
    graph: PreviewGraph,
    onChange: (GroupKey) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onRow: (GroupKey, String, Boolean) -> Unit,
    hub: SettingsHub,
    snack: @Composable () -> Unit,
    editorState: MutableState<SettingsEditor?>, ready: MutableState<Boolean>,
    draft: MutableState<Boolean>, lines: MutableState<List<String>>, title: MutableState<String>,
) {
    val editor = editorState.ed()
    // A non-null editor is not enough; the placeholder stays until ready is also true.
    if (editor == null || !ready.ready()) {
        Column(Modifier.safeDrawingPadding()) {
            SettingsTopBar(ru("Настройки"), true, false, onBack, null)
            // With a saved draft, the placeholder says settings were not read rather than loading.
            Text(
                if (draft.draft()) ru("Настройки не прочитаны · черновик сохранён")
                else ru("Загрузка настроек…"),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    } else {
        SettingsForm(
            graph, editor, lines.ln(), title.ti(), onChange, onSave, onBack, onRow, hub,
        )
    }
    // Composed in both branches, so the snackbar shows whether or not the form is ready.
    snack()
}
