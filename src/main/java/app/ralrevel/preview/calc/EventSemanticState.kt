/*
 * Declares the event states; READY is currently the only one.
 */
package app.ralrevel.preview.calc

enum class EventSemanticState {
    READY,
}
