package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Unsaved-changes row of the settings form, with its label and discard button.
@Composable
private fun UnsavedChangesRow(
    draftDirty: SettingsEditor,
    requestDestructiveDiscard: MutableState<Boolean>,
    draftMinuteText: MutableState<Boolean>,
    systemHealthTimeRangePreset: MutableState<Boolean>,
    locationDraftText: MutableState<MutableState<Boolean>>,
    gpsCaptureDraft: (Any?) -> Unit,
    profileDraftName: MutableState<Boolean>,
    profileDraftCity: MutableState<Boolean>,
    profileDraftIcon: MutableState<Boolean>,
    profileDraftColorKey: MutableState<Boolean>,
    profileDraftBaselineKcal: MutableState<Boolean>,
    profileDraftSex: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left after the button, keeping the button at its
        // natural size at the row's end.
        Text(
            tr("Несохранённые изменения", "Unsaved changes"),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f),
        )
        // The click lambda is remembered so TextButton gets the same instance across
        // recompositions until one of the listed keys changes. The "settings-discard-draft" test
        // tag is how tests find this button, so renaming it breaks them.
        TextButton(
            onClick = remember(
                draftDirty,
                requestDestructiveDiscard,
                draftMinuteText,
                systemHealthTimeRangePreset,
                locationDraftText,
                gpsCaptureDraft,
            ) {
                {
                    // Arguments are positional and follow discardDraft's own parameter order, not
                    // this function's, so they must not be reordered to match the signature above.
                    discardDraft(
                        draftDirty,
                        gpsCaptureDraft,
                        profileDraftName,
                        profileDraftCity,
                        profileDraftIcon,
                        requestDestructiveDiscard,
                        draftMinuteText,
                        profileDraftColorKey,
                        profileDraftBaselineKcal,
                        systemHealthTimeRangePreset,
                        profileDraftSex,
                        locationDraftText,
                    )
                }
            },
            enabled = !isDraftDirty(profileDraftName),
            modifier = Modifier
                .heightIn(min = 36.dp)
                .testTag("settings-discard-draft"),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
        ) {
            // tr takes the Russian text first and the English second.
            Text(tr("Сбросить", "Reset"), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
