/*
 * Carries a flag for whether more remains and a per-key boolean map.
 */
package app.ralrevel.preview

data class ForegroundPass(val more: Boolean, val advanced: Map<String, Boolean>)
