/*
 * IllegalStateException whose message is replacement_hold: followed by the reason.
 */
package app.ralrevel.preview

open class ReplacementHold(val reason: String, cause: Throwable? = null) :
    IllegalStateException("replacement_hold:$reason", cause)
