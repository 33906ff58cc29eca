/*
 * Exception keeping its reason, with the message prefixed by "context_changed:".
 */
package app.ralrevel.preview

class DispatchContextChanged(val reason: String) : Exception("context_changed:$reason")
