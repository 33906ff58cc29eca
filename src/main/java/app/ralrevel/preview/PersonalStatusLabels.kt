package app.ralrevel.preview

/**
 * English is used when en is true, Russian otherwise. Unknown status keys show an unavailable
 * text, while unknown field keys show the raw key.
 */
object PersonalStatusLabels {
  /** Display name of a memory field; unknown keys are shown as-is. */
  fun memoryField(key: String, en: Boolean): String = when (key) {
    "title" -> if (en) "Title" else "Заголовок"
    "text" -> if (en) "Text" else "Текст"
    "evidence" -> if (en) "Evidence" else "Основание"
    else -> key
  }

  /** Display text of a personal-data synchronization status. */
  fun personalStatus(key: String, en: Boolean): String = when (key) {
    "accepted", "prepared", "pending" -> if (en) "Saved on this device" else "Сохранено на устройстве"
    "synced" -> if (en) "Agreed" else "Согласовано"
    "conflict", "blocked", "retired" -> if (en) "Comparison required" else "Требуется сравнение"
    else -> if (en) "Status unavailable" else "Статус недоступен"
  }
}
