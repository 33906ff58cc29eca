package app.ralrevel.preview

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Body of the settings form: top bar, optional draft banner, the scrollable page content
// and the comparison with the server version.
@Composable
private fun settingsFormScreen(
    activePage: String,
    pageInAppLanguage: Boolean,
    editLook: MutableState<String?>,
    editTitle: MutableState<String>,
    persistEdit: (String) -> Unit,
    draftSaved: MutableState<Boolean>,
    saveError: MutableState<Boolean>,
    closeEditor: () -> Unit,
    editorOpen: Boolean,
    editor: SettingsEditor?,
    scope: CoroutineScope,
    settings: PreviewGraph,
    saveSetting: (String, Boolean, Int) -> Unit,
    editError: MutableState<String?>,
    editBusy: MutableState<Boolean>,
    scroll: ScrollState,
    editorDirty: MutableState<Boolean>,
    editKind: MutableState<Boolean>,
    editTriggers: MutableState<Boolean>,
    editAction: MutableState<Boolean>,
    editLocale: MutableState<Boolean>,
    editorDraft: MutableState<SettingsEditor?>,
    preview: JSONObject,
    hub: SettingsHub,
    writeCheckIn: () -> Unit,
    showSettings: MutableState<Boolean>,
    edit: SettingsEdit,
    prefs: PreviewPreferences,
    pageTitle: State<String>,
    editText: MutableState<Boolean>,
) {
    // safeDrawing already includes the keyboard inset, and imePadding only adds keyboard space
    // that the earlier padding has not consumed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Empty editTitle means the home list, so the bar shows the generic title; the appearance
        // page shows a look's own title only while a look is selected, and every other page uses
        // its section title.
        val title = if (editTitle.value.isEmpty()) ru("Настройки") else if (activePage == "Внешний вид" && editLook.value != null) lookTitle(editLook.value!!, pageInAppLanguage) else settingsTitle(activePage, pageInAppLanguage)
        SettingsTopBar(
            title = title,
            isHome = editTitle.value.isEmpty(),
            dirty = editorDirty.value,
            onBack = remember(editLook, editTitle, persistEdit, draftSaved, saveError, closeEditor) {
                // The back handler is cached and rebuilt only when one of the listed keys changes,
                // so its captured states stay the same objects between recompositions.
                SettingsFormDraftAction(
                    editorDirty = editorDirty,
                    editLook = editLook,
                    editTitle = editTitle,
                    closeEditor = closeEditor,
                    persistEdit = persistEdit,
                    editKind = editKind,
                    editTriggers = editTriggers,
                    editAction = editAction,
                    draftSaved = draftSaved,
                    saveError = saveError
                )
            },
            onSave = if (editorOpen) remember(draftSaved, saveError, editor, scope, settings, saveSetting, editError, editBusy, persistEdit, editTitle) {
                {
                    // Save is offered only while the editor is open; passing null leaves the top
                    // bar without a save action.
                    settingsFormSave(
                        editor = editor,
                        scope = scope,
                        editorDirty = editorDirty,
                        editKind = editKind,
                        editTriggers = editTriggers,
                        editAction = editAction,
                        draftSaved = draftSaved,
                        saveError = saveError,
                        settings = settings,
                        saveSetting = saveSetting,
                        persistEdit = persistEdit,
                        editLocale = editLocale,
                        editError = editError,
                        editorDraft = editorDraft,
                        editBusy = editBusy,
                        editTitle = editTitle
                    )
                }
            } else null
        )
        // The draft banner shares the editorOpen condition with the save action, so it shows
        // exactly when saving is possible.
        if (editorOpen) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("settings-draft-banner"),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f)
            ) {
                settingsFormBannerBody(
                    editor = editor,
                    draftSaved = draftSaved,
                    saveError = saveError,
                    editError = editError,
                    editBusy = editBusy,
                    persistEdit = persistEdit,
                    editorDirty = editorDirty,
                    editKind = editKind,
                    editTriggers = editTriggers,
                    editAction = editAction,
                    editLocale = editLocale,
                    editorDraft = editorDraft
                )
            }
        }
        // weight(1f) gives the scrolling column the height left under the bar and banner. Because
        // padding follows verticalScroll, it sits inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Pages are chosen by exact string match on activePage, with the empty string meaning
            // home. A value that matches nothing draws no page, but the error text and comparison
            // section below still appear.
            if (activePage == "Внешний вид") {
                AppearancePage(settings, edit, prefs, editLook.value) { editLook.value = it }
            } else if (activePage == "Здоровье и тренировки") {
                HealthPage(settings, edit, hub, writeCheckIn)
            } else if (activePage == "День и время") {
                DayPage(edit, pageInAppLanguage)
            } else if (activePage == "") SettingsHome(!editorDirty.value, preview, pageTitle.value, hub, writeCheckIn, onOpen = {
                editTitle.value = it
                editLook.value = null
                settingsFormPersist(
                    persistEdit = persistEdit,
                    editKind = editKind,
                    editTriggers = editTriggers,
                    editAction = editAction,
                    draftSaved = draftSaved,
                    saveError = saveError,
                    editTitle = editTitle
                )
            }, onOpenHelp = { showSettings.value = true }, onEdit = { editText.value = true }) else if (activePage == "Язык") LanguagePage(edit)
            else if (activePage == "Использование телефона") PhonePage(edit)
            else if (activePage == "О приложении") AboutPage()
            // Edit errors show under whichever page is active, not only on the page that raised
            // them.
            val error = editError.value
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            // Read once into a local so the null check and the use below see the same value.
            val active = editorDraft.value
            // The comparison section appears only while editorDraft holds an editor. Its body gets
            // both this draft snapshot and the form's own editor.
            if (active != null) DetailSection(ru("Сравнение с версией сервера")) {
                settingsFormDetailBody(
                    editor = active,
                    draftSaved = draftSaved,
                    saveError = saveError,
                    formEditor = editor,
                    scope = scope,
                    settings = settings,
                    saveSetting = saveSetting,
                    editError = editError,
                    editBusy = editBusy,
                    persistEdit = persistEdit,
                    editTitle = editTitle,
                    pageInAppLanguage = pageInAppLanguage,
                    preview = preview,
                    editKind = editKind,
                    editTriggers = editTriggers,
                    editorDirty = editorDirty,
                    editAction = editAction,
                    editLocale = editLocale,
                    editorDraft = editorDraft
                )
            }
            // With spacedBy and the column padding, this leaves 48dp below the last item so it can
            // scroll clear of the bottom edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}
