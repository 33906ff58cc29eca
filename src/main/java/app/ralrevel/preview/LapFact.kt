/*
 * Carries one lap's start and end instants and an optional meters value.
 */
package app.ralrevel.preview

import java.time.Instant

data class LapFact(val start: Instant, val end: Instant, val meters: Double?)
