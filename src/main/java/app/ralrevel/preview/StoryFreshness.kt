/*
 * Turns each FreshnessView state into a status line in English or Russian, or into null for None
 * so no line is shown.
 */
package app.ralrevel.preview

/**
 * A day count is appended to the Checking text only when total exceeds 62 and at least one day has
 * been checked. For example, 90 total with 10 checked reads "… 10 of 90 days", while 60 total
 * shows no count.
 */
fun storyFreshnessText(view: FreshnessView, english: Boolean): String? = when (view) {
    FreshnessView.None -> null
    is FreshnessView.Checking -> (if (english) "Checking whether this story's data changed…" else "Проверяем, изменились ли данные этой истории…") +
        if (view.total > 62 && view.checked > 0) (if (english) " ${view.checked} of ${view.total} days" else " ${view.checked} из ${view.total} дней") else ""
    FreshnessView.Current -> if (english) "This story's data has not changed" else "Данные этой истории не изменились"
    is FreshnessView.Changed -> when {
        // The comparison flag is checked before the language, so it picks the comparison-period
        // wording in either language.
        view.comparison && english -> "The comparison period's data changed — you can create a new version"
        view.comparison -> "Данные периода сравнения изменились — можно создать новую версию"
        english -> "The period's data changed — you can create a new version"
        else -> "Данные периода изменились — можно создать новую версию"
    }
    is FreshnessView.Unavailable -> when (view.reason) {
        "day_budget" -> if (english) "A day has too many records — changes were not checked" else "За один из дней слишком много записей — изменения не проверены"
        else -> if (english) "Checking for changes is not available for this version" else "Для этой версии проверка изменений недоступна"
    }
    FreshnessView.Failed -> if (english) "Could not check for changes — no connection or the server is unavailable" else "Не удалось проверить изменения — нет связи или сервер недоступен"
    FreshnessView.WaitingSync -> if (english) "Changes will be checked after your edits are sent" else "Изменения проверим после отправки ваших правок"
}
