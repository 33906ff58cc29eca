/*
 * Fetches Google availability from the returns engine that the preview graph holds.
 */
package app.ralrevel.preview

internal suspend fun rememberAvailabilityLoad(g: PreviewGraph): GoogleAvailability = g.returns.engine.availability()
