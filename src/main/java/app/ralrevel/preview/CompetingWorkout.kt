/*
 * Holds one workout's key, pkg, and start and end instants as a value.
 */
package app.ralrevel.preview

import java.time.Instant

data class CompetingWorkout(val key: String, val pkg: String, val start: Instant, val end: Instant)
