/*
 * Records where data came from as a package name, possibly null.
 */
package app.ralrevel.preview.calc

data class Source(val packageName: String?)
