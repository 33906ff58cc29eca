/*
 * Lists the kinds of health events, from sleep to basal metabolic rate.
 */
package app.ralrevel.preview.calc

enum class EventKind {
    SLEEP,
    EXERCISE,
    MEAL,
    STEPS,
    TOTAL_CALORIES,
    ACTIVE_CALORIES,
    BASAL_METABOLIC_RATE,
}
