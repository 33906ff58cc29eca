/*
 * A single-method interface whose answer() produces one RawAnswer per call.
 */
package app.ralrevel.preview

fun interface RawCall { fun answer(): RawAnswer }
