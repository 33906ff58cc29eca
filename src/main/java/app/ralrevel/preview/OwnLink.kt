/*
 * Holds a LinkAttempt and an IdentityKey together as read-only, module-internal fields.
 */
package app.ralrevel.preview

internal class OwnLink(val handle: LinkAttempt, val key: IdentityKey)
