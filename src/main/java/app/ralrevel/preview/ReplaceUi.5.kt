package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of StartSection for a verified backup file.
@Composable
private fun ColumnScope.StartSectionContent(checked: ReplaceChecked, z: Boolean) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(StartSectionT(z, "Файл проверен", "The file is checked"), fontSize = 17.sp)
        // listOfNotNull drops a null name or size, so the " · " separator only appears when both
        // are present.
        Text(
            listOfNotNull(
                checked.name,
                ReplaceTexts.size(checked.bytes, z)
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall
        )
        // A capturedAt that is missing or not a String reaches ReplaceTexts.date as null.
        Text(
            StartSectionT(z, "Копия дневника от ", "Diary copy of ") + ReplaceTexts.date(
                checked.check["capturedAt"] as? String,
                z
            ),
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            backupComposition(
                checked.check["families"].jObj(),
                checked.check["preparations"].jObj(),
                z
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // The h and snapshot rows get null when the check holds no String under those keys.
        Details(
            z,
            listOf(
                "SHA-256" to checked.sha,
                StartSectionT(z, "Точка копии", "Copy point") to (checked.check["h"] as? String),
                StartSectionT(
                    z,
                    "Снимок",
                    "Snapshot"
                ) to (checked.check["snapshot"] as? String),
            )
        )
    }
}

@Composable
private fun PointerSection(runtime: ReplaceRuntime, view1: ReplaceView, z: Boolean) {
    // A null hold still shows a message through the "pointer_missing" code, but the Code row below
    // gets the raw hold, which may be null.
    Text(
        ReplaceTexts.hold(view1.hold ?: "pointer_missing", z),
        Modifier.testTag("replace-pointer-problem"),
        color = MaterialTheme.colorScheme.error
    )
    Text(
        PointerSectionT(
            z,
            "Телефон проверит копию дневника последней замены (готова, все фото, граница " +
                    "сбора, автор) и только после этого восстановит выбор. Прежняя копия " +
                    "активной не станет; ничего не удаляется.",
            "The phone checks the diary copy of the last replacement (ready, every photo, " +
                    "the collection boundary, the writer) and only then restores the choice. " +
                    "The earlier copy never becomes active; nothing is deleted."
        ), style = MaterialTheme.typography.bodySmall
    )
    // Disabled while view1.busy is set, so recoverPointer is not started again from this button
    // during that state.
    Button(
        { runtime.recoverPointer() },
        Modifier.testTag("replace-pointer-recover"),
        enabled = !view1.busy
    ) {
        Text(
            PointerSectionT(
                z,
                "Проверить копию и восстановить",
                "Check the copy and restore"
            )
        )
    }
    // With no receipt, the Last replacement, Copy and Generation rows all get null values.
    Details(
        z,
        listOf(
            PointerSectionT(z, "Код", "Code") to view1.hold,
            PointerSectionT(
                z,
                "Последняя замена",
                "Last replacement"
            ) to view1.receipt?.id,
            PointerSectionT(
                z,
                "Копия",
                "Copy"
            ) to view1.receipt?.db,
            PointerSectionT(
                z,
                "Поколение",
                "Generation"
            ) to view1.receipt?.generation?.toString(),
        )
    )
}
