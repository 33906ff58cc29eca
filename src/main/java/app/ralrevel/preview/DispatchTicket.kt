/*
 * Immutable holder pairing an owner string with an installation string.
 */
package app.ralrevel.preview

class DispatchTicket(val owner: String, val installation: String)
