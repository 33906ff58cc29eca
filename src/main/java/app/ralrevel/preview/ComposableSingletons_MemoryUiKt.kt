/*
 * Holds ready-made composable lambdas for a screen of knowledge records: a list header, section
 * headings, empty-state notes, search-field slots and button contents. Each value is created once
 * and kept in the object, so every use gets the same lambda instance. The receiver type shows
 * where each one fits: LazyItemScope lambdas are lazy-list items, RowScope lambdas fill row-shaped
 * content slots such as a button's, and plain lambdas fill icon, label or placeholder slots. Texts
 * given as pairs go through tr with the Russian string first and the English one second.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The object holds no state beyond these vals, and being internal, they are visible only inside
 * this module.
 */
internal object MemoryUiLabels {

    /**
     * The header item is a large title over a muted paragraph; spacedBy puts the 12dp gap only
     * between the two texts, not above or below them.
     */
    internal val `lambda$-1633530279`: @Composable LazyItemScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = tr("\u0411\u0430\u0437\u0430 \u0437\u043d\u0430\u043d\u0438\u0439", "Knowledge base"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = tr(
                    "Здесь помощник собирает знания о вас. Записи и связи доступны на телефоне без сети; " +
                        "для ответа он читает только нужные.",
                    "Here the assistant collects knowledge about you. Records and links are available on the " +
                        "phone offline; for an answer it reads only the needed ones.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * This lambda holds only the icon, so the content description is the only thing a screen
     * reader can announce for it.
     */
    internal val `lambda$-719196903`: @Composable () -> Unit = { Icon(Icons.Outlined.Close, tr("Очистить", "Clear")) }

    internal val `lambda$-1908295813`: @Composable () -> Unit = { Text(tr("Поиск по знаниям", "Search the knowledge")) }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$1475791740`: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

    /**
     * The enclosing row lays these out left to right as an 18dp icon, an 8dp gap, then the label.
     * The icon has no description because the text beside it already names the action.
     */
    internal val `lambda$-1285854005`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("Добавить запись", "Add a record"))
    }

    /**
     * The titleSmall style is shared with the two link headings below, so all section headers in
     * the list look alike.
     */
    internal val `lambda$-1224327614`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Разделы", "Sections"),
            style = MaterialTheme.typography.titleSmall,
        )
    }

    /**
     * The onSurfaceVariant colour sets this empty-state line apart from real entries.
     */
    internal val `lambda$1107946014`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Записей по этому фильтру нет", "No records for this filter"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$1425099588`: @Composable () -> Unit = { Text("Показать удалённые") }

    internal val `lambda$228025101`: @Composable RowScope.() -> Unit = { Text("В начало") }

    internal val `lambda$-2013962890`: @Composable RowScope.() -> Unit = { Text("Следующие 20") }

    internal val `lambda$1742613654`: @Composable RowScope.() -> Unit = { Text("Применить после сравнения") }

    internal val `lambda$-1647447041`: @Composable RowScope.() -> Unit = { Text("Версия на сервере") }

    internal val `lambda$160826718`: @Composable RowScope.() -> Unit = { Text("Текущая локальная версия") }

    internal val `lambda$1969100477`: @Composable RowScope.() -> Unit = { Text("Ваш черновик") }

    /**
     * This uses the same icon-gap-text pattern as the add button but with a 6dp gap, and the two
     * are independent, so changing one leaves the other as it is.
     */
    internal val `lambda$-1622424211`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("Редактировать", "Edit"))
    }

    internal val `lambda$-1396259064`: @Composable RowScope.() -> Unit = { Text(tr("Восстановить", "Restore")) }

    /**
     * This is the only icon here with a tint. The theme's error colour marks the action as
     * destructive, and the description is needed because the lambda has no text.
     */
    internal val `lambda$-606209632`: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, contentDescription = tr("Удалить", "Delete"), tint = MaterialTheme.colorScheme.error) }

    internal val `lambda$791426696`: @Composable RowScope.() -> Unit = { Text(tr("Удалить связь", "Remove the link")) }

    internal val `lambda$-739941578`: @Composable RowScope.() -> Unit = { Text(tr("Отмена", "Cancel")) }

    internal val `lambda$93085760`: @Composable RowScope.() -> Unit = { Text("Открыть исходную версию") }

    internal val `lambda$-1713683996`: @Composable RowScope.() -> Unit = { Text("Открыть исходную реплику") }

    internal val `lambda$902002701`: @Composable RowScope.() -> Unit = { Text("Исходный указатель") }

    internal val `lambda$-677411090`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.History, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("Прежние редакции", "Earlier revisions"))
    }

    /**
     * This heading is for outgoing links; the one after its empty note covers incoming links.
     */
    internal val `lambda$-1419204765`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Связанные записи", "Linked records"),
            style = MaterialTheme.typography.titleSmall,
        )
    }

    /**
     * The muted note for an empty list of outgoing links matches the one used for backlinks.
     */
    internal val `lambda$-892453634`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Связей пока нет.", "No links yet."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$760011784`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Ссылаются на эту запись", "Records that link here"),
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val `lambda$1384523172`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Ссылок пока нет.", "No backlinks yet."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$1149026850`: @Composable RowScope.() -> Unit = { Text("Ещё обратные ссылки") }
}
