/*
 * Three layers a placement can sit in, defaulting to EVENT.
 */
package app.ralrevel.preview

internal enum class TimelineLayer { PHONE, COMPUTER, EVENT }
