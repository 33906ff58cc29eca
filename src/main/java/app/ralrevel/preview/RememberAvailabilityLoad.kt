package app.ralrevel.preview

/**
 * Runs on the caller's dispatcher, since no context switch is made here.
 */
private suspend fun rememberAvailabilityLoad(g: PreviewGraph): GoogleAvailability = g.returns.engine.availability()
