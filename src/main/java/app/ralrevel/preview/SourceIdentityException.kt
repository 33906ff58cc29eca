/*
 * An IllegalStateException that also carries a kind and the raw text.
 */
package app.ralrevel.preview

class SourceIdentityException(val kind: String, val raw: String, val reason: String) : IllegalStateException(reason)
