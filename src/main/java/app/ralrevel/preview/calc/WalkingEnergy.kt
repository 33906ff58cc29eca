/*
 * Estimates walking calories from steps, using profile weight and height or reference values, and
 * flags which were defaulted; returns null for non-finite or non-positive steps, users under 18 on
 * the given day, or a non-finite result.
 */
package app.ralrevel.preview.calc

import java.time.LocalDate
import java.time.Period

fun walkingEnergyEstimate(
    steps: Double,
    profile: UserProfile?,
    day: LocalDate,
): WalkingEnergyEstimate? {
    if (!steps.isFinite() || steps <= 0) return null
    val age = profile?.birthDate?.let { Period.between(it, day).years }
    if (age != null && age < 18) return null
    val weight = profile?.weightKg ?: 70.0
    val stepLength = profile?.heightCm?.let { it * 0.00415 } ?: 0.7
    // Example: 10,000 steps at 70 kg and 0.7 m gives 245 calories.
    val calories = 0.5 * weight * steps * stepLength / 1_000.0
    if (!calories.isFinite()) return null
    return WalkingEnergyEstimate(
        calories = calories,
        steps = steps,
        weightKg = weight,
        stepLengthMeters = stepLength,
        referenceWeight = profile?.weightKg == null,
        referenceStepLength = profile?.heightCm == null,
    )
}
