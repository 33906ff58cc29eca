/*
 * Holds fixed Compose content lambdas, each of which renders one Russian text label or message for
 * the medical archive and document-detail screens. The receiver type decides where a lambda fits:
 * LazyItemScope ones are lazy-list item content, while RowScope ones fit Row-scoped slots such as
 * Material3 button content. Callers pass these values rather than building text inline.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Each val is initialised once, when the object is first accessed, so every caller and every
 * recomposition reuses the same lambda instance.
 */
internal object MedicalUiLabels {
    // Archive error, loading and empty states
    val `lambda$_353913563`: @Composable LazyItemScope.() -> Unit = {
        Text("Архив не прочитан. Повторно откройте экран.")
    }

    val `lambda$1904919324`: @Composable LazyItemScope.() -> Unit = {
        Text("Чтение архива…")
    }

    val `lambda$1336947101`: @Composable LazyItemScope.() -> Unit = {
        Text("В этой копии медицинских документов нет. Новый медицинский импорт отключён.")
    }

    /**
     * The RowScope receiver matches RowScope.() -> Unit content slots, so the text is laid out
     * inside the caller's row.
     */
    val `lambda$1157847373`: @Composable RowScope.() -> Unit = {
        Text("К началу архива")
    }

    val `lambda$_709336316`: @Composable RowScope.() -> Unit = {
        Text("Следующие документы")
    }

    val `lambda$_542385239`: @Composable RowScope.() -> Unit = {
        Text("Сведения")
    }

    /**
     * bodySmall is read from the MaterialTheme in effect at composition, so it follows whatever
     * theme wraps the caller.
     */
    val `lambda$_1065631311`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Сохранённые сведения без медицинской интерпретации",
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda$1663695237`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    val `lambda$_1037672594`: @Composable RowScope.() -> Unit = {
        Text("Начало")
    }

    val `lambda$1081378381`: @Composable RowScope.() -> Unit = {
        Text("Конец")
    }

    val `lambda$_1094537940`: @Composable RowScope.() -> Unit = {
        Text("Далее")
    }

    val `lambda$1391229015`: @Composable RowScope.() -> Unit = {
        Text("Перейти")
    }

    val `lambda$1754695513`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    // Label without a receiver scope
    val `lambda$_1572546210`: @Composable () -> Unit = {
        Text("Номер части")
    }

    /**
     * The testTag lets UI tests find this error node by the string medical-details-error, so
     * renaming the tag changes what such lookups match.
     */
    val `lambda$_1193084635`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Сведения недоступны. Закройте документ и откройте его заново из архива.",
            modifier = Modifier.testTag("medical-details-error")
        )
    }

    val `lambda$_984042866`: @Composable LazyItemScope.() -> Unit = {
        Text("Чтение сведений…")
    }

    val `lambda$_78000475`: @Composable LazyItemScope.() -> Unit = {
        Text("Полные поля доступны через выбор оригинала. Внешние вложения не открываются.")
    }

    val `lambda$197616070`: @Composable RowScope.() -> Unit = {
        Text("Более ранние версии")
    }

    val `lambda$1980038989`: @Composable RowScope.() -> Unit = {
        Text("Вернуться в архив")
    }

    val `lambda$2005094898`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
