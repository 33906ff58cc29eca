/*
 * Pairs a generation number with a bit mask, both held as Long.
 */
package app.ralrevel.preview

data class SettingsPatch(val generation: Long, val mask: Long)
