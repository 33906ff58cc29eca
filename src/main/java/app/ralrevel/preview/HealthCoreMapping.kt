/*
 * Turns Health Connect session records (sleep, exercise, nutrition, mindfulness and planned
 * exercise) into JSON observation objects. Callers are expected to check a record with
 * isCoreHealth before passing it to coreObservation, since coreObservation throws on any other
 * record type. coreObservation picks a kind, label, notes and a type-specific details object, then
 * wraps them with metadata fields. Along the way it calls goal, target, nutrients and duration for
 * nested parts. Every measured double goes through doubleBitsHex, so the exact bit pattern is kept
 * instead of a decimal rendering.
 */
package app.ralrevel.preview

import androidx.health.connect.client.records.ExerciseCompletionGoal
import androidx.health.connect.client.records.ExercisePerformanceTarget
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Duration
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Insertion-ordered map from upper-case source keys to the kind strings that coreObservation
 * writes as "type"; iteration follows the order listed here.
 */
val coreHealthKinds = linkedMapOf(
    "SLEEP" to "sleep",
    "EXERCISE" to "exercise",
    "NUTRITION" to "meal",
    "MINDFULNESS" to "mindfulness",
    "PLANNED_EXERCISE" to "plannedExercise",
)

/**
 * Map plus keeps the right-hand entry on a key clash, so the five core record classes override any
 * same-named key in metricHealthTypes.
 */
val sourceHealthTypes: Map<String, KClass<out Record>> = metricHealthTypes + mapOf(
    "SLEEP" to SleepSessionRecord::class,
    "EXERCISE" to ExerciseSessionRecord::class,
    "NUTRITION" to NutritionRecord::class,
    "MINDFULNESS" to MindfulnessSessionRecord::class,
    "PLANNED_EXERCISE" to PlannedExerciseSessionRecord::class,
)

/**
 * Only three kinds need special mapping: "meal" becomes "MEAL" rather than the "NUTRITION" key
 * above, and "plannedExercise" gets an underscore that plain upper-casing would drop. For example,
 * "sleep" falls through to "SLEEP". Locale.ROOT keeps the result independent of the device
 * language.
 */
fun legacyHealthKind(kind: String): String = when (kind) {
    "mindfulness" -> "MINDFULNESS"
    "meal" -> "MEAL"
    "plannedExercise" -> "PLANNED_EXERCISE"
    else -> kind.uppercase(Locale.ROOT)
}

/**
 * Accepts exactly the five record classes that coreObservation handles; anything else would reach
 * its error branch.
 */
fun Record.isCoreHealth(): Boolean = when (this) {
    is SleepSessionRecord, is ExerciseSessionRecord, is NutritionRecord,
    is MindfulnessSessionRecord, is PlannedExerciseSessionRecord -> true
    else -> false
}

// Encodes the raw IEEE 754 bits of a finite value as 16 hex digits.
private fun Double?.doubleBitsHex(): String? {
    // A null measurement stays null, so optional fields pass through unchanged.
    if (this == null) return null
    // Rejects infinities and also NaN, since abs(NaN) <= MAX_VALUE is false; either case throws
    // IllegalArgumentException and aborts the whole observation.
    require(abs(this) <= Double.MAX_VALUE)
    // Bits are printed unsigned so negative values need no minus sign. For example, 1.0 gives
    // "3ff0000000000000", and 0.0 gives "0", padded to sixteen zeros.
    return java.lang.Long.toUnsignedString(this.toRawBits(), 16).padStart(16, '0')
}

/**
 * Seconds are written as a decimal string and nanoseconds as an int. For example, 90.5 s gives s
 * "90" and n 500000000.
 */
private fun duration(value: Duration): JSONObject = json(
    "s" to value.seconds.toString(),
    "n" to value.nano,
)

/**
 * Each goal object is seeded with the same field names, and only the fields that apply to the
 * matched subclass are filled. A subclass not listed below keeps type "unknown".
 */
private fun goal(value: ExerciseCompletionGoal): JSONObject {
    val item = json(
        "type" to "unknown",
        "meters" to null,
        "duration" to null,
        "count" to null,
        "kcal" to null,
    )
    // JSONObject.put returns the same object, so each branch chains its puts on item. Step and
    // repetition counts are written as strings.
    when (value) {
        is ExerciseCompletionGoal.DistanceGoal ->
            item.put("type", "distance")
                .put("meters", value.distance.inMeters.doubleBitsHex())
        is ExerciseCompletionGoal.DistanceAndDurationGoal ->
            item.put("type", "distanceAndDuration")
                .put("meters", value.distance.inMeters.doubleBitsHex())
                .put("duration", duration(value.duration))
        is ExerciseCompletionGoal.StepsGoal ->
            item.put("type", "steps").put("count", value.steps.toString())
        is ExerciseCompletionGoal.DurationGoal ->
            item.put("type", "duration").put("duration", duration(value.duration))
        is ExerciseCompletionGoal.RepetitionsGoal ->
            item.put("type", "repetitions").put("count", value.repetitions.toString())
        is ExerciseCompletionGoal.TotalCaloriesBurnedGoal ->
            item.put("type", "totalCalories").put("kcal", value.totalCalories.inKilocalories.doubleBitsHex())
        is ExerciseCompletionGoal.ActiveCaloriesBurnedGoal ->
            item.put("type", "activeCalories").put("kcal", value.activeCalories.inKilocalories.doubleBitsHex())
        is ExerciseCompletionGoal.ManualCompletion -> item.put("type", "manual")
        else -> Unit
    }
    return item
}

/**
 * Same pattern as goal. Ranges fill min and max, weight fills value, and an unmatched subclass
 * stays "unknown".
 */
private fun target(value: ExercisePerformanceTarget): JSONObject {
    val item = json(
        "type" to "unknown",
        "min" to null,
        "max" to null,
        "value" to null,
        "rpe" to null,
    )
    // Power, speed, cadence, heart rate and weight values are bit-encoded, but rpe is stored as
    // its plain number.
    when (value) {
        is ExercisePerformanceTarget.PowerTarget ->
            item.put("type", "power").put("min", value.minPower.inWatts.doubleBitsHex()).put("max", value.maxPower.inWatts.doubleBitsHex())
        is ExercisePerformanceTarget.SpeedTarget ->
            item.put("type", "speed").put("min", value.minSpeed.inMetersPerSecond.doubleBitsHex()).put("max", value.maxSpeed.inMetersPerSecond.doubleBitsHex())
        is ExercisePerformanceTarget.CadenceTarget ->
            item.put("type", "cadence").put("min", value.minCadence.doubleBitsHex()).put("max", value.maxCadence.doubleBitsHex())
        is ExercisePerformanceTarget.HeartRateTarget ->
            item.put("type", "heartRate").put("min", value.minHeartRate.doubleBitsHex()).put("max", value.maxHeartRate.doubleBitsHex())
        is ExercisePerformanceTarget.WeightTarget ->
            item.put("type", "weight").put("value", value.mass.inKilograms.doubleBitsHex())
        is ExercisePerformanceTarget.RateOfPerceivedExertionTarget ->
            item.put("type", "rpe").put("rpe", value.rpe)
        is ExercisePerformanceTarget.AmrapTarget -> item.put("type", "amrap")
        else -> Unit
    }
    return item
}

/**
 * Builds the nutrition detail object, pairing each key from HealthNative.nutrients after its first
 * entry with the mass at the same index here.
 */
private fun NutritionRecord.nutrients(): JSONObject {
    // Same order as HealthNative.nutrients without its first entry.
    val masses = listOf(
        biotin,
        caffeine,
        calcium,
        chloride,
        cholesterol,
        chromium,
        copper,
        dietaryFiber,
        folate,
        folicAcid,
        iodine,
        iron,
        magnesium,
        manganese,
        molybdenum,
        monounsaturatedFat,
        niacin,
        pantothenicAcid,
        phosphorus,
        polyunsaturatedFat,
        potassium,
        riboflavin,
        saturatedFat,
        selenium,
        sodium,
        sugar,
        thiamin,
        transFat,
        unsaturatedFat,
        vitaminA,
        vitaminB12,
        vitaminB6,
        vitaminC,
        vitaminD,
        vitaminE,
        vitaminK,
        zinc,
    )
    // Fails with IllegalStateException if the two lists drift apart. Adding a key to
    // HealthNative.nutrients without adding its mass here stops every nutrition record from
    // converting.
    check(masses.size == HealthNative.nutrients.size - 1)
    val item = json(
        "mealType" to mealType,
        "energyFromFat" to energyFromFat?.inKilocalories.doubleBitsHex(),
    )
    // Key i+1 of HealthNative.nutrients is matched with masses[i]. For example, the second key
    // receives biotin.
    HealthNative.nutrients.drop(1).forEachIndexed { index, key ->
        item.put(key, masses[index]?.inGrams.doubleBitsHex() ?: JSONObject.NULL)
    }
    return item
}

/**
 * Produces one observation object per core record and throws
 * IllegalStateException("core_health_kind") for any record type outside the five core classes.
 */
fun Record.coreObservation(): JSONObject {
    val times = times()
    val kind = when (this) {
        is SleepSessionRecord -> "sleep"
        is ExerciseSessionRecord -> "exercise"
        is NutritionRecord -> "meal"
        is MindfulnessSessionRecord -> "mindfulness"
        is PlannedExerciseSessionRecord -> "plannedExercise"
        else -> error("core_health_kind")
    }
    // Sleep and exercise always get a label. Untitled exercise falls back to a fixed name by
    // exercise type, and unmapped types get a generic label that carries the numeric type.
    // Nutrition, mindfulness and planned labels may be null.
    val label = when (this) {
        is SleepSessionRecord -> title ?: "Сон"
        is ExerciseSessionRecord -> title ?: when (exerciseType) {
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Бег"
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Прогулка"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "Плавание"
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Велосипед"
            else -> "Тренировка · тип $exerciseType"
        }
        is NutritionRecord -> name
        is MindfulnessSessionRecord -> title
        is PlannedExerciseSessionRecord -> title
        else -> null
    }
    // Sleep and exercise turn missing notes into an empty string, mindfulness and planned sessions
    // keep null, and nutrition has no notes.
    val notes = when (this) {
        is SleepSessionRecord -> notes.orEmpty()
        is ExerciseSessionRecord -> notes.orEmpty()
        is MindfulnessSessionRecord -> notes
        is PlannedExerciseSessionRecord -> notes
        else -> null
    }
    // Builds the type-specific details object. Its branches mirror the kind switch, so the error
    // branch is only reached by a non-core record.
    val payload = when (this) {
        is SleepSessionRecord -> json(
            "stages" to JSONArray().apply {
                stages.forEach {
                    put(
                        json(
                            "start" to it.startTime.instant(),
                            "end" to it.endTime.instant(),
                            "stage" to it.stage,
                        ),
                    )
                }
            },
        )
        is ExerciseSessionRecord -> json(
            "exerciseType" to exerciseType,
            "laps" to JSONArray().apply {
                // Lap length is optional, so a lap without a length gets a null meters value.
                laps.forEach {
                    put(
                        json(
                            "start" to it.startTime.instant(),
                            "end" to it.endTime.instant(),
                            "meters" to it.length?.inMeters.doubleBitsHex(),
                        ),
                    )
                }
            },
            "manualWorkout" to null,
        )
        is NutritionRecord -> json(
            "meal" to json(
                "calories" to energy?.inKilocalories.doubleBitsHex(),
                "protein" to protein?.inGrams.doubleBitsHex(),
                "fat" to totalFat?.inGrams.doubleBitsHex(),
                "carbs" to totalCarbohydrate?.inGrams.doubleBitsHex(),
            ),
            "healthNutrition" to nutrients(),
        )
        is MindfulnessSessionRecord -> json("sessionType" to mindfulnessSessionType)
        is PlannedExerciseSessionRecord -> json(
            "exerciseType" to exerciseType,
            "explicitTime" to hasExplicitTime,
            "completedRecord" to completedExerciseSessionId,
            "blocks" to JSONArray().apply {
                // Planned sessions nest three levels deep: blocks contain steps, and each step
                // carries one completion goal and a list of performance targets.
                blocks.forEach { block ->
                    put(
                        json(
                            "repetitions" to block.repetitions,
                            "description" to block.description,
                            "steps" to JSONArray().apply {
                                block.steps.forEach { step ->
                                    put(
                                        json(
                                            "exerciseType" to step.exerciseType,
                                            "phase" to step.exercisePhase,
                                            "description" to step.description,
                                            "goal" to goal(step.completionGoal),
                                            "targets" to JSONArray().apply { step.performanceTargets.forEach { put(target(it)) } },
                                        ),
                                    )
                                }
                            },
                        ),
                    )
                }
            },
        )
        else -> error("core_health_kind")
    }.also { value ->
        if (this is ExerciseSessionRecord) {
            // Exercise-only fields are added after the when, so segments, plannedId and route land
            // in the same details object as exerciseType and laps.
            value.put(
                "segments",
                JSONArray().apply {
                    segments.forEach {
                        put(
                            json(
                                "start" to it.startTime.instant(),
                                "end" to it.endTime.instant(),
                                "segmentType" to it.segmentType,
                                "repetitions" to it.repetitions,
                            ),
                        )
                    }
                },
            )
            // JSONObject.NULL keeps plannedId present even when the session is not linked to a
            // plan.
            value.put("plannedId", plannedExerciseSessionId ?: JSONObject.NULL)
            // The route state is "data" when points are readable, "consent" when access needs
            // permission, and "none" for any other result.
            exerciseRouteResult.let { routeResult ->
                val item = when (routeResult) {
                    is ExerciseRouteResult.Data -> "data"
                    is ExerciseRouteResult.ConsentRequired -> "consent"
                    else -> "none"
                }
                // Points stay empty unless the result carries data, so "consent" and "none" routes
                // always have an empty list.
                val points = JSONArray()
                if (routeResult is ExerciseRouteResult.Data) {
                    routeResult.exerciseRoute.route.forEach { location ->
                        points.put(
                            json(
                                "at" to location.time.instant(),
                                "latitude" to location.latitude.doubleBitsHex(),
                                "longitude" to location.longitude.doubleBitsHex(),
                                "altitude" to location.altitude?.inMeters.doubleBitsHex(),
                                "horizontal" to location.horizontalAccuracy?.inMeters.doubleBitsHex(),
                                "vertical" to location.verticalAccuracy?.inMeters.doubleBitsHex(),
                            ),
                        )
                    }
                }
                value.put(
                    "route",
                    json("state" to item, "points" to points),
                )
            }
        }
    }
    // Device fields are read through safe calls, so a record without a device yields null for
    // manufacturer, model and deviceType.
    val privateHealth = json(
        "clientId" to metadata.clientRecordId,
        "recordingMethod" to metadata.recordingMethod,
        "manufacturer" to metadata.device?.manufacturer,
        "model" to metadata.device?.model,
        "deviceType" to metadata.device?.type,
    )
    // legacyKey is built from the upper-case legacy kind and the record id. For example, kind
    // "meal" with id "abc" passes "hc:MEAL:abc" to b64. The zone falls back to the system default
    // when the record has no start offset. The device text joins the non-null parts, so a
    // manufacturer with no model gives just the manufacturer. "modified", "updated" and "received"
    // all take lastModifiedTime, and offsets are in seconds (+03:00 gives 10800).
    return json(
        "health" to privateHealth,
        "type" to kind,
        "legacyKey" to b64("hc:${legacyHealthKind(kind)}:${metadata.id}"),
        "title" to label,
        "text" to notes,
        "start" to times.start.instant(),
        "end" to times.end?.instant(),
        "zone" to (times.startOffset ?: ZoneId.systemDefault()).id,
        "origin" to "HEALTH_CONNECT",
        "record" to metadata.id,
        "package" to metadata.dataOrigin.packageName,
        "device" to metadata.device
            ?.let { listOfNotNull(it.manufacturer, it.model).joinToString(" ") },
        "modified" to metadata.lastModifiedTime.instant(),
        "sourceVersion" to metadata.clientRecordVersion.toString(),
        "sourceRevision" to "0",
        "updated" to metadata.lastModifiedTime.instant(),
        "received" to metadata.lastModifiedTime.instant(),
        "startOffset" to times.startOffset?.totalSeconds,
        "endOffset" to times.endOffset?.totalSeconds,
        "details" to payload,
    )
}
