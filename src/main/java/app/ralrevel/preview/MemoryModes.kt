/*
 * These functions turn an entry's revision, generation, deletion flag and sync status into a
 * display mode, an editing flag, the actions on offer, a saved state and localized text, English
 * or Russian depending on a boolean. They keep no state of their own. A caller passes the result
 * of memoryMode into memoryEditing, and the result of memorySaved into memorySavedLabel. Each
 * failure and conflict message adds the kept-draft wording only when the draft was stored.
 */
package app.ralrevel.preview

// A deleted entry wins over a differing draft; an entry that never got a revision is NEW.
fun memoryMode(
    rev: Long,
    generation: Long,
    deleted: Boolean,
    draftDiffers: Boolean,
): MemoryMode =
        when {
            // Deletion is checked first, so deleted=true with draftDiffers=true still yields
            // DELETED and not DRAFT.
            deleted -> MemoryMode.DELETED
            draftDiffers -> MemoryMode.DRAFT
            // Both counters must be zero, so rev=0 with generation=3 falls through to VIEW. A
            // never-revised entry with a differing draft gets DRAFT, because that check comes
            // earlier.
            rev == 0L && generation == 0L -> MemoryMode.NEW
            else -> MemoryMode.VIEW
        }

// Editing stays on across a mode change, except when the entry is deleted.
fun memoryEditing(mode: MemoryMode, wasEditing: Boolean): Boolean =
        mode.editing || (wasEditing && mode != MemoryMode.DELETED)

// While editing, only creating is offered; otherwise edit/delete for live entries and restore for deleted ones.
fun memoryActions(editing: Boolean, deleted: Boolean) =
        MemoryActions(editing, !editing && !deleted, !editing && !deleted, !editing && deleted)

/**
 * A null or unrecognized code takes the else branch. Only "stale_memory" passes true as the first
 * constructor argument.
 */
fun memorySaveFailure(code: String?, english: Boolean, draftStored: Boolean = true): MemorySaveFailure {
    // The message only promises a kept draft when the draft was actually stored.
    val draft = if (!draftStored) "."
    else if (english) "; the draft is kept." else "; черновик сохранён."
    // The "memory_empty" text never gets the draft suffix, whatever the value of draftStored.
    return when (code) {
        "stale_memory" -> MemorySaveFailure(
                true,
                if (english) "Saving is not complete. Compare the fresh version$draft"
                else "Сохранение не завершено. Сравните свежую версию$draft",
        )
        "memory_deleted" -> MemorySaveFailure(
                false,
                if (english) "The entry is deleted, so the edit cannot be saved. Restore the entry first$draft"
                else "Запись удалена: сохранить правку нельзя. Сначала восстановите запись$draft",
        )
        "memory_link_evidence" -> MemorySaveFailure(
                false,
                if (english) "Every link needs its evidence$draft"
                else "У каждой связи должно быть основание$draft",
        )
        "memory_manual_limits" -> MemorySaveFailure(
                false,
                if (english) "No more than 8 topics and 8 links in one entry$draft"
                else "Не больше 8 тем и 8 связей в одной записи$draft",
        )
        "memory_empty" -> MemorySaveFailure(
                false,
                if (english) "Fill in the title or the text: an empty entry cannot be saved."
                else "Заполните заголовок или текст: пустую запись сохранить нельзя.",
        )
        "memory_in_flight" -> MemorySaveFailure(
                false,
                if (english) "An earlier change of this entry is still being sent. Try again later$draft"
                else "Предыдущее изменение этой записи ещё отправляется. Повторите позже$draft",
        )
        else -> MemorySaveFailure(
                false,
                if (draftStored)
                    if (english) "The action was not completed. The entry and the draft are unchanged."
                    else "Действие не выполнено. Запись и черновик не изменены."
                else
                    if (english) "The action was not completed. The entry is unchanged."
                    else "Действие не выполнено. Запись не изменена.",
        )
    }
}

// The notice only mentions a kept draft when `draftStored` is set.
fun memoryConflictNotice(draftStored: Boolean, english: Boolean): String {
    // With draftStored=false and english=true, the result is "The fresh version needs a check.";
    // with true, the sentence ends "; your draft is kept."
    val outcome = if (!draftStored) "."
    else if (english) "; your draft is kept." else "; ваш черновик сохранён."
    return (if (english) "The fresh version needs a check" else "Нужна проверка свежей версии") + outcome
}

fun memoryDraftNotStored(english: Boolean): String =
        if (english) {
            "The draft was not written to the device: the latest changes exist only on this screen."
        } else "Черновик не записан на устройство: последние изменения есть только на этом экране."

fun memoryUnreadable(english: Boolean): String =
        if (english) "The entry could not be read" else "Не удалось прочитать запись"

// Any in-flight status counts as saved on the device; any status other than
// in-flight or synced needs a comparison.
fun memorySaved(rev: Long, generation: Long, status: String): MemorySaved =
        when {
            // Status is checked before the counters, so a "pending" entry with rev=0 and
            // generation=0 is ON_DEVICE, not NOT_SAVED.
            status in setOf("pending", "prepared", "accepted") -> MemorySaved.ON_DEVICE
            // A synced entry counts as never saved only when both counters are zero; rev=0 with
            // generation=5 gives SYNCED.
            status == "synced" -> if (rev == 0L && generation == 0L) MemorySaved.NOT_SAVED
            else MemorySaved.SYNCED
            else -> MemorySaved.COMPARE
        }

/**
 * Only NOT_SAVED has its own wording here. The other three states borrow the shared
 * personal-status labels.
 */
fun memorySavedLabel(saved: MemorySaved, english: Boolean): String =
        when (saved) {
            MemorySaved.NOT_SAVED -> if (english) "Not saved yet" else "Ещё не сохранена"
            // ON_DEVICE covers pending, prepared and accepted alike, so all three show the
            // "pending" label, and COMPARE shows the "conflict" label.
            MemorySaved.ON_DEVICE -> PersonalStatusLabels.personalStatus("pending", english)
            MemorySaved.SYNCED -> PersonalStatusLabels.personalStatus("synced", english)
            MemorySaved.COMPARE -> PersonalStatusLabels.personalStatus("conflict", english)
        }
