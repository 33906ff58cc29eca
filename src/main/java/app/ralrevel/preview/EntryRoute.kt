/*
 * Closed set of entry destinations, so a when over it can be exhaustive.
 */
package app.ralrevel.preview

sealed interface EntryRoute {
    data class Detail(val key: String) : EntryRoute
    data class Measurement(val target: String, val kind: String) : EntryRoute
}
