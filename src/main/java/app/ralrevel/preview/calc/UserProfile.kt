/*
 * Holds optional body data, rejecting implausible height or weight at construction, and turns a
 * complete adult profile into a resting calorie estimate.
 */
package app.ralrevel.preview.calc

import java.time.LocalDate
import java.time.Period

data class UserProfile(
    val sex: BiologicalSex? = null,
    val birthDate: LocalDate? = null,
    val heightCm: Double? = null,
    val weightKg: Double? = null,
) {
    /**
     * A null height or weight skips validation, while a NaN, infinite or out-of-range value throws
     * IllegalArgumentException.
     */
    init {
        heightCm?.let { require(it.isFinite() && it in 50.0..260.0) }
        weightKg?.let { require(it.isFinite() && it in 2.0..500.0) }
    }

    // Mifflin-St Jeor estimate; null when the profile is incomplete or the age is outside 18..120.
    fun restingCalories(date: LocalDate): Double? {
        val birth = birthDate ?: return null
        val age = Period.between(birth, date).years
        if (age !in 18..120 || sex == null || heightCm == null || weightKg == null) return null
        // Example: male, 70 kg, 175 cm, age 30 gives 700 + 1093.75 - 150 + 5 = 1648.75; a negative
        // result becomes 0.
        return (
            10 * weightKg + 6.25 * heightCm - 5 * age +
                if (sex == BiologicalSex.MALE) 5 else -161
            ).coerceAtLeast(0.0)
    }
}
