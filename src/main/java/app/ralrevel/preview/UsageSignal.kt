/*
 * Holds one usage event that the reducer orders and reconciles.
 */
package app.ralrevel.preview

data class UsageSignal(val key: String, val at: Long, val type: Int, val app: String = "", val instance: Int = 0, val order: Int = 0)
