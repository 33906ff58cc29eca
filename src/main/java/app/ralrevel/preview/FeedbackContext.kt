/*
 * Holds owner, installation and scope together as one immutable value.
 */
package app.ralrevel.preview

data class FeedbackContext(val owner: String, val installation: String, val scope: String)
