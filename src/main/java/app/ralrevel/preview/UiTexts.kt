/*
 * Holds the table that turns Russian interface strings into English ones, read only by `ru` in the
 * same package. A lookup hits only when the caller's text matches a key exactly, character for
 * character, so any change to a Russian string elsewhere must be copied here or that label will
 * stay in Russian. The table is built once when `UiTexts` is first accessed and never changes
 * afterwards.
 */
package app.ralrevel.preview

/**
 * A singleton object, so every lookup shares the single map stored in `en`.
 */
object UiTexts {
    /**
     * Keys are Russian source strings and values are their English forms. `mapOf` keeps the last
     * value when a key repeats, so an added duplicate key would quietly replace the earlier
     * translation. Different keys may share a value: "Системный" and "По системе" both map to
     * "System". In the multi-line entries, `+` binds tighter than the infix `to`, so `"a" + "b" to
     * "c" + "d"` pairs the joined key "ab" with the joined value "cd". The spaces at the end of
     * each piece are part of the joined text, and the key must contain them. Keys such as "Тема ·
     * " and "Язык · " keep a trailing space, so they match only text that includes that space.
     * Ranges such as "(0–12)" use an en dash, and a caller that passes a plain hyphen will not
     * find the entry. Latin words inside some keys, such as "overrides" and "consumer", are part
     * of the key, and the English value may word them differently.
     */
    val en = mapOf(
        "‹ Настройки" to "‹ Settings",
        "Настройки не прочитаны · черновик сохранён" to "Settings not read · draft kept",
        "Загрузка настроек…" to "Loading settings…",
        "Настройки изменились. Сравните свежую версию; ваш черновик сохранён." to
            "Settings changed. Compare the fresh version; your draft is kept.",
        "‹ Дневник" to "‹ Diary",
        "Сохранение…" to "Saving…",
        "Сохранить" to "Save",
        "Настройки" to "Settings",
        "Данные" to "Data",
        "День и время" to "Day and time",
        "Источники и имена" to "Sources and names",
        "Приложение" to "App",
        "Внешний вид" to "Appearance",
        "Память помощника" to "Assistant memory",
        "История настроек" to "Settings history",
        "Сохранение работает без сети. Разрешения системы и состояние подключения относятся к этому устройству." to
            "Saving works offline. System permissions and the connection state belong to this device.",
        "Час перехода (0–12)" to "Day change hour (0–12)",
        "Часовой пояс" to "Time zone",
        "Новый час/пояс применяется с ближайшей будущей границы после сохранённых сеансов. " +
            "Прежние окна и дни сеансов сохраняются. Исторические границы и итоги будут " +
            "доступны отдельным блоком." to
            "A new hour/zone applies from the next future boundary after the saved sessions. " +
                "Earlier windows and session days are kept. Historical boundaries and totals come " +
                "in a separate block.",
        "Разрешения и доступность этого устройства" to "Permissions and availability of this device",
        "Здоровье · выбор отображения" to "Health · display choice",
        "Неизвестный выбор" to "Unknown choice",
        "Все источники" to "All sources",
        "Только выбранные (пусто — ни одного HC)" to "Selected only (empty — no Health Connect source)",
        "Исходные overrides" to "Original overrides",
        "Ручные USER записи доступны при любом HC выборе. Выбор не удаляет " +
            "оригиналы и авторские связи." to
            "Manual entries stay available with any Health Connect choice. The choice deletes " +
                "no originals or author links.",
        "Группировать похожие записи (consumer ещё не перенесён)" to
            "Group similar entries (consumer not migrated yet)",
        "Порог приложения, секунд (0–86400)" to "App threshold, seconds (0–86400)",
        "Фильтр показа сохраняет все app totals; полные приложения доступны в подробностях." to
            "The display filter keeps every app total; all apps are in the details.",
        "Календари" to "Calendars",
        "Все календари" to "All calendars",
        "Выбранные календари" to "Selected calendars",
        "Выбор неизвестен" to "Choice unknown",
        "Выбранные ID календарей через запятую" to "Selected calendar IDs, comma-separated",
        "Тема · " to "Theme · ",
        "Светлая" to "Light",
        "Тёмная" to "Dark",
        "По системе" to "System",
        "Язык · " to "Language · ",
        "Системный" to "System",
        "Русский" to "Russian",
        "Язык применяется к ленте, датам и служебным подписям; ваши записи и названия не переводятся." to
            "The language applies to the timeline, dates and service labels; your entries and " +
                "titles are not translated.",
        "Повреждённый оригинал сохранён дословно. Для показа используются безопасные значения. " +
            "Редактирование требует явного сброса." to
            "The damaged original is kept verbatim. Safe values are shown. Editing requires an " +
                "explicit reset.",
        "Текст карточек, % (80–160)" to "Card text, % (80–160)",
        "Высота часа, dp (48–192)" to "Hour height, dp (48–192)",
        "Высота часа и текст карточек применяются к часовой ленте; время и длительность " +
            "записей не меняются." to
            "Hour height and card text apply to the hourly timeline; entry times and " +
                "durations do not change.",
        "Показывать стадии сна" to "Show sleep stages",
        "Точки пульса" to "Heart rate points",
        "Толщина пульса (0.5–4)" to "Heart rate line width (0.5–4)",
        "Явно сбросить оформление" to "Reset appearance explicitly",
        "Применить мои изменённые поля к этой версии" to "Apply my changed fields to this version",
        "Обновить сравнение" to "Refresh comparison",
        "Категории · цвет HEX" to "Categories · HEX colour",
        "Заметка" to "Note",
        "Сон" to "Sleep",
        "Тренировка" to "Workout",
        "Еда" to "Food",
        "Бег" to "Running",
        "Вес" to "Weight",
        "Вода" to "Water",
        "Телефон" to "Phone",
        "Обводка" to "Outline",
        "Заливка" to "Fill",
        "Текст" to "Text",
        "Без рамки" to "No border",
        "Сплошная рамка" to "Solid border",
        "Пунктир" to "Dashed",
        "Толщина рамки (0.5–4)" to "Border width (0.5–4)",
        "Сбросить категорию" to "Reset category",
        "Версия не прочитана · данные сохранены" to "Version not read · data kept",
        "Предыдущие версии" to "Earlier versions",
        "Точный исходник выбранной версии · только чтение" to
            "Exact original of the selected version · read only",
        "Назад" to "Back",
        "Далее" to "Next",
        "К списку версий" to "Back to versions",
        "Закрыть" to "Close",
        "Введите цвет из 6 знаков HEX или очистите поле" to
            "Enter a 6-digit HEX colour or clear the field",
        "Непрозрачность пульса, % (5–100)" to "Heart rate opacity, % (5–100)",
        "Цвет пульса HEX" to "Heart rate colour HEX",
        "Палитра стадий сна" to "Sleep stage palette",
        "Лёгкий сон" to "Light sleep",
        "Глубокий сон" to "Deep sleep",
        "Бодрствование" to "Awake",
        "Неизвестная стадия" to "Unknown stage",
        "Сбросить палитру сна" to "Reset sleep palette",
        "Запись" to "Entry",
    )
}
