/*
 * Holds one checkpoint's mode, optional token and optional page cursor.
 */
package app.ralrevel.preview

data class HealthCursor(val mode: String, val token: String?, val page: String?)
