/*
 * Bundles the inputs for resolving one exercise distance: identity keys, time range, whether the
 * author set it, and candidate meters.
 */
package app.ralrevel.preview

import java.time.Instant

data class ExerciseDistanceInput(
    val repId: ByteArray,
    val repKey: String,
    val groupMemberKeys: Set<String>,
    val isHealthConnect: Boolean,
    val pkg: String?,
    val origStart: Instant,
    val origEnd: Instant?,
    val authorExerciseSet: Boolean,
    val authorMeters: Double?,
    val recordMeters: Double?
)
