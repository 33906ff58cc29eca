/*
 * Closed set of states a freshness display can show, from none and current through changed,
 * waiting, unavailable or failed, to checking progress counts.
 */
package app.ralrevel.preview

sealed interface FreshnessView {
    data object None : FreshnessView

    data object Current : FreshnessView

    data class Changed(val comparison: Boolean) : FreshnessView

    data object WaitingSync : FreshnessView

    data class Unavailable(val reason: String) : FreshnessView

    data object Failed : FreshnessView

    data class Checking(val checked: Int, val total: Int) : FreshnessView
}
