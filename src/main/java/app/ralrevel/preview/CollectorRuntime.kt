package app.ralrevel.preview

import android.database.Cursor

internal fun collectorIssues(s: NativeStore): List<String> {
    // UNION removes duplicate reasons across the three tables. LIMIT caps the combined result at
    // 20 rows.
    val scoped = s.query(
        "SELECT DISTINCT reason FROM pending_correction " +
            "UNION SELECT DISTINCT reason FROM collector_coverage WHERE state='gap' " +
            "UNION SELECT DISTINCT reason FROM source_issue LIMIT 20"
    ).use { found: Cursor ->
        buildList {
            while (found.moveToNext()) {
                // Any reason not listed here falls back to the generic late-correction message
                // rather than being dropped.
                add(
                    when (found.getString(0)) {
                        "ambiguous_delete", "ambiguous_identity", "unrecognised_identity_collision" ->
                            "ID источника неоднозначен: страница не подтверждена, чужие авторские связи не присвоены."
                        "boot_changed_unknown_tail" ->
                            "После перезагрузки есть непроверенный промежуток; время простоя не добавлено."
                        "replacement_boundary_unknown" ->
                            "После замены дневника, пока система не сообщила, какое приложение было открыто, время приложений неизвестно. Это пробел, а не нулевое использование."
                        "return_boundary_unknown" ->
                            "После возврата аккаунта, пока система не сообщила, какое приложение было открыто, время приложений неизвестно. Это пробел, а не нулевое использование."
                        "expired_token_deletions_unknown" ->
                            "Истёк token здоровья: доступные записи перечитаны; прежние удаления не подтверждены."
                        "no_signals_history_unknown" ->
                            "За часть периода система не вернула сигналы. Это пробел в покрытии, а не нулевое использование."
                        "return_calendar_foreign_identity" ->
                            "Событие календаря совпало по идентификатору с событием прежнего телефона из восстановленной истории; оно не перезаписано."
                        else ->
                            "Поздняя поправка требует сверки сеанса. Сохранённые итоги остаются доступными."
                    }
                )
            }
        }
    }
    // Health history text goes after the scoped messages, and is added only when unconfirmed
    // returns non-null.
    return HealthHistory.unconfirmed(s)?.let { scoped + HealthHistory.text(it) } ?: scoped
}
