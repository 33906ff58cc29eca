/*
 * Pairs an availability flag with an optional server client id.
 */
package app.ralrevel.preview

data class GoogleAvailability(val available: Boolean, val serverClientId: String?)
