/*
 * Builds English or Russian display texts, chosen by the en flag, for story cards and for archived
 * records whose status equals STATUS. cardLabel picks a label from the status and the viewed flag.
 * stateLine joins a translated state, the prepared-day count and an optional error code.
 * passiveNote gives a fixed explanation.
 */
package app.ralrevel.preview

import java.util.Locale

/**
 * Texts for an archived unfinished preparation and the state it had at the time of the copy.
 */
object StoryPreparationView {
    const val STATUS = "preparation"

    fun isPreparation(documentStatus: String?): Boolean = documentStatus == STATUS

    /**
     * A preparation status wins over viewed, so such a card never shows the opened or open labels.
     */
    fun cardLabel(documentStatus: String, viewed: Boolean, en: Boolean): String {
        if (isPreparation(documentStatus)) {
            return if (en) "Unfinished preparation · not a story" else "Незавершённая подготовка · не история"
        }
        return if (viewed) {
            if (en) "You opened this story" else "Вы открывали эту историю"
        } else if (en) "Open story" else "Открыть историю"
    }

    fun stateLine(state: String, preparedDays: String, errorCode: String, en: Boolean): String {
        // Matching ignores case under the root locale, so "Running" gets the running title, while
        // unlisted states are shown exactly as passed, with their case kept.
        val stateTitle = when (state.lowercase(Locale.ROOT)) {
            "accepted" -> if (en) "accepted, preparation not started" else "принята, подготовка не начиналась"
            "prepared" -> if (en) "prepared, not sent" else "подготовлена, не отправлена"
            "preparing" -> if (en) "preparing the days" else "идёт подготовка дней"
            "retryable" -> if (en) "waiting for an explicit retry" else "ждала явного повтора"
            "unknown" -> if (en) "send outcome unknown" else "исход отправки неизвестен"
            "dispatching" -> if (en) "being sent for generation" else "отправлялась на генерацию"
            "running" -> if (en) "generation running" else "шла генерация"
            else -> state
        }
        // An empty code adds nothing, while "E42" in English appends " · error E42" after the days
        // part.
        val error = if (errorCode.isEmpty()) "" else {
            if (en) " · error $errorCode" else " · ошибка $errorCode"
        }
        val head = if (en) "State at the copy: $stateTitle" else "Состояние на момент копии: $stateTitle"
        val days = if (en) "prepared days: $preparedDays" else "подготовлено дней: $preparedDays"
        return "$head · $days$error"
    }

    fun passiveNote(en: Boolean): String = if (en) {
        "An archived record of an unfinished preparation: it does not continue and is not a finished story. " +
            "A new story for this period is created separately."
    } else {
        "Архивная запись незавершённой подготовки: она не продолжается и не является готовой историей. " +
            "Новую историю за этот период можно создать отдельно."
    }

}
