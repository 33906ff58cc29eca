package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneOffset

/**
 * `start` is required; `end` and both offsets may be null.
 */
data class HealthTimes(val start:Instant,val end:Instant?,val startOffset:ZoneOffset?,val endOffset:ZoneOffset?)
