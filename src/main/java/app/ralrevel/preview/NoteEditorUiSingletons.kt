/*
 * Keeps fixed field labels, icons, a placeholder and two button bodies as object fields, so every
 * caller gets the same lambda instance rather than a new one on each recomposition. Each text
 * lambda passes a Russian and an English string to tr.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable lambdas shared by the note editor's fields and buttons.
internal object NoteEditorUiSingletons {
    internal val titleLabel: @Composable (() -> Unit) = {
        Text(tr("Название", "Title"))
    }

    internal val titleIcon: @Composable (() -> Unit) = {
        FieldIcon(EntryField.TITLE)
    }

    /**
     * The RowScope receiver fits the content slot of a Material3 button, unlike the plain label
     * and icon lambdas.
     */
    internal val replaceOrClearTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("Заменить или очистить текст", "Replace or clear the text"))
    }

    internal val noteTextLabel: @Composable (() -> Unit) = {
        Text(tr("Текст заметки", "Note text"))
    }

    internal val noteTextIcon: @Composable (() -> Unit) = {
        FieldIcon(EntryField.TEXT)
    }

    internal val keepPreviousTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("Оставить прежний текст", "Keep the previous text"))
    }

    internal val endOptionalLabel: @Composable (() -> Unit) = {
        Text(tr("Конец · необязательно", "End · optional"))
    }

    internal val timeIcon: @Composable (() -> Unit) = {
        FieldIcon(EntryField.TIME)
    }

    /**
     * Square brackets mark the seconds-and-fraction part of the shown format as optional.
     */
    internal val dateTimeFormatPlaceholder: @Composable (() -> Unit) = {
        Text(tr("ГГГГ-ММ-ДДTЧЧ:ММ[:СС.доли]", "YYYY-MM-DDTHH:MM[:SS.fraction]"))
    }
}
