/*
 * Shows one screen of fixed text explaining how the app uses Health Connect data; the whole layout
 * is a single TextView built in code.
 */
package app.ralrevel.preview

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

/** Health Connect permissions rationale screen. */
class HealthRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            TextView(this).apply {
                text = "RalreVel сохраняет точные измерения и пульс из Health Connect в локальный " +
                    "дневник и передаёт их в ваш дневник при подключении. Разрешения можно отозвать " +
                    "в настройках Health Connect. Сон и тренировки читаются вместе с доступными " +
                    "стадиями и кругами. Медицинский импорт не подключён. Запись в Health Connect " +
                    "не выполняется."
                // Values are raw pixels in left, top, right, bottom order, so spacing varies with
                // screen density.
                setPadding(32, 48, 32, 32)
            },
        )
    }
}
