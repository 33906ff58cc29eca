/*
 * Formats diary entries and status lines for the interface in Russian or English. The composable
 * english() decides the language from the locale preference and records it in UiLanguage.english
 * as a side effect, while tr picks between two literals. The plain functions take that choice as
 * an english flag and build titles, headline values and status text, so they can run outside
 * composition.
 */
package app.ralrevel.preview

import androidx.compose.runtime.Composable
import java.time.Duration

// Компонетны форматирования для интерфейса Ralrevel.


@Composable
fun english(): Boolean {
    // Only the language code "en" selects English; any other locale falls back to Russian.
    val english = localPreviewPreferences.current.locale.language == "en"
    // Every call overwrites the shared UiLanguage.english field, so it holds whatever the most
    // recent composable caller computed.
    UiLanguage.english = english
    return english
}

/**
 * This is composable because english() is, so it can only be called during composition.
 */
@Composable
fun tr(ru: String, en: String) = if (english()) en else ru

/**
 * A title is replaced only when it is a default title and the language is English. For example, an
 * EXERCISE entry with styleKey "activity:running" becomes "Run", and any other exercise becomes
 * "Workout". A null layout keeps the stored title.
 */
fun displayTitle(e: DayEntry, english: Boolean): String =
    // Only default titles are translated; custom titles are kept as they are.
    if (!e.titleDefault || !english) e.title else when (e.layout) {
        TimelineKind.SLEEP -> "Sleep"
        TimelineKind.MEAL -> "Meal"
        TimelineKind.NOTE -> "Note"
        TimelineKind.EXERCISE -> if (e.styleKey == "activity:running") "Run" else "Workout"
        TimelineKind.MINDFULNESS -> "Mindfulness"
        TimelineKind.COMPUTER -> "Computer"
        TimelineKind.PHONE -> "Phone"
        TimelineKind.MEASUREMENT -> if (e.styleKey == "kind:HYDRATION") "Water" else "Weight"
        TimelineKind.PLAN -> if (e.kind == "plannedExercise") "Planned workout" else "Plan"
        null -> e.title
    }

/**
 * Returns the one headline value for each layout, or null when the needed data is absent, so
 * callers must handle a missing value.
 */
fun mainValue(e: DayEntry, english: Boolean): String? = when (e.layout) {
    // Distance wins when meters is finite and non-negative, e.g. 5000.0 goes to DayFormat.km. A
    // NaN or negative distance falls through to the start-to-end duration. With no end time the
    // result is null.
    TimelineKind.EXERCISE -> e.amount?.meters?.takeIf { it.isFinite() && it >= 0.0 }?.let { DayFormat.km(it, english) }
        ?: e.timing?.end?.let { DayFormat.duration(Duration.between(e.timing.start, it).toNanos(), english) }
    // The duration is the nanoseconds between timing.start and timing.end. An entry without an end
    // gives null.
    TimelineKind.SLEEP,
    TimelineKind.MINDFULNESS,
    TimelineKind.NOTE -> e.timing?.end?.let { DayFormat.duration(Duration.between(e.timing.start, it).toNanos(), english) }
    // A null from foodQuantity stays null, so the kcal suffix is never appended without a number.
    TimelineKind.MEAL -> foodQuantity(e.amount?.kcal, DayFormat.locale(english))
        ?.let { it + if (english) " kcal" else " ккал" }
    // Phone and computer entries use amount.activeNanos instead of the timing span.
    TimelineKind.PHONE,
    TimelineKind.COMPUTER -> e.amount?.activeNanos?.let { DayFormat.duration(it, english) }
    // The formatted number and unit are joined with a single space.
    TimelineKind.MEASUREMENT -> e.amount?.number?.let { "${DayFormat.number(it, english)} ${DayFormat.unit(e.amount.unit, english)}" }
    else -> null
}

/**
 * The fold applies each replace in list order, so full phrases must come before fragments they
 * contain. For example, "Готово · полная офлайн-копия" is replaced whole before the bare " ·
 * полная офлайн-копия" entry runs. Fragments with trailing spaces translate the text around
 * embedded counts and leave the numbers alone. Any text not in the list stays in Russian.
 */
fun localizedStatus(status: String, english: Boolean): String =
    if (!english) status else listOf(
        "Готово · полная офлайн-копия" to "Ready · full offline copy",
        "Офлайн-копия загружена · фотографий к загрузке: " to "Offline copy loaded · photos to download: ",
        "Фотографии догружаются: " to "Photos downloading: ",
        "Офлайн-копия · preview" to "Offline copy · preview",
        "Синхронизация прервана · локальные записи сохранены" to "Sync interrupted · local entries are saved",
        "Ожидание восстановления через компьютер" to "Waiting for restore from the computer",
        "Загрузка дневника продолжится при подключении" to "Diary download continues when connected",
        "Телефон отключён от аккаунта · записи сохранены локально" to "Phone disconnected from the account · entries are saved locally",
        "Аккаунт подключён · выберите новый дневник или восстановление" to "Account connected · choose a new diary or restore",
        "Не подключено · записи сохранены на телефоне" to "Not connected · entries are saved on the phone",
        "Запись подключения не читается · дневник открыт только для чтения" to "The connection record cannot be read · the diary is read-only",
        "Офлайн-копия прежнего preview · подключение к новому аккаунту недоступно" to "Offline copy of an earlier preview · connecting to a new account is unavailable",
        "Календарь: требуется разрешение · прежние планы сохранены" to "Calendar: permission required · earlier plans are kept",
        "Окно календаря не прочитано полностью · прежние планы сохранены" to "Calendar window not fully read · earlier plans are kept",
        "Список календарей недоступен · прежние планы сохранены" to "Calendar list unavailable · earlier plans are kept",
        "Чтение календаря прервано · прежние планы сохранены" to "Calendar read interrupted · earlier plans are kept",
        "Сбор отложен: источник повторяет прежнюю страницу" to "Collection postponed: the source repeats the previous page",
        "Ошибка сбора: " to "Collection error: ",
        "Статистика приложений Android" to "Android app usage",
        "Сбор приостановлен: локальный буфер заполнен" to "Collection paused: the local buffer is full",
        "Требуют проверки: " to "Need attention: ",
        " · остальные изменения сохранены локально" to " · other changes are saved locally",
        "Сохранено локально: " to "Saved locally: ",
        " · есть пробелы или поправки: " to " · gaps or corrections: ",
        "Статистика приложений: требуется доступ · локальных изменений: " to "App usage: permission required · local changes: ",
        " · отправка при подключении" to " · sends when connected",
        "Сбор прерван · данные и checkpoint сохранены" to "Collection interrupted · data and checkpoint are kept",
        " · локальные записи сохранены" to " · local entries are saved",
        " · отправка: " to " · sending: ",
        " · дневник пуст" to " · diary is empty",
        "Загрузка остановлена: " to "Download stopped: ",
        "Отправка: осталось " to "Sending, left: ",
        " · полная офлайн-копия" to " · full offline copy",
        " · требует решения: " to " · needs a decision: ",
        " · ошибка: " to " · error: ",
    ).fold(status) { text, (ru, en) -> text.replace(ru, en) }
