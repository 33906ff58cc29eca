/*
 * Converts Health Connect records into MetricObservation pairs of a JSON payload and a JSON event.
 * metricHealthTypes links each supported record class to a metric key. metricObservation looks up
 * that key and turns the record's readings into a JSON array of timed points through addDouble,
 * addLong and addPoint. It then wraps the points with source, zone and identity details. Each
 * point carries an instant, a component index that separates the parts of one reading, and a value
 * tagged as f64 bits, i64 text or bpm text; a record that yields no points is rejected.
 */
package app.ralrevel.preview

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CervicalMucusRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.IntermenstrualBleedingRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.OvulationTestRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord

import java.time.Instant
import java.time.ZoneId

import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONObject

/**
 * Insertion-ordered map, so metricObservation takes the first entry in this order whose class
 * matches the record. The key text goes into both the payload and the event id, so renaming a key
 * changes the ids of imported events.
 */
val metricHealthTypes: Map<String, KClass<out Record>> =
    linkedMapOf(
        "HEART_RATE" to HeartRateRecord::class,
        "RESTING_HEART_RATE" to RestingHeartRateRecord::class,
        "STEPS" to StepsRecord::class,
        "WHEELCHAIR_PUSHES" to WheelchairPushesRecord::class,
        "DISTANCE" to DistanceRecord::class,
        "ELEVATION" to ElevationGainedRecord::class,
        "ACTIVE_CALORIES" to ActiveCaloriesBurnedRecord::class,
        "TOTAL_CALORIES" to TotalCaloriesBurnedRecord::class,
        "HYDRATION" to HydrationRecord::class,
        "FLOORS" to FloorsClimbedRecord::class,
        "SPEED" to SpeedRecord::class,
        "POWER" to PowerRecord::class,
        "STEPS_CADENCE" to StepsCadenceRecord::class,
        "CYCLING_CADENCE" to CyclingPedalingCadenceRecord::class,
        "RESPIRATORY_RATE" to RespiratoryRateRecord::class,
        "WEIGHT" to WeightRecord::class,
        "BODY_WATER" to BodyWaterMassRecord::class,
        "BONE_MASS" to BoneMassRecord::class,
        "LEAN_BODY_MASS" to LeanBodyMassRecord::class,
        "HEIGHT" to HeightRecord::class,
        "BODY_FAT" to BodyFatRecord::class,
        "OXYGEN_SATURATION" to OxygenSaturationRecord::class,
        "BASAL_METABOLIC_RATE" to BasalMetabolicRateRecord::class,
        "BLOOD_GLUCOSE" to BloodGlucoseRecord::class,
        "BLOOD_PRESSURE" to BloodPressureRecord::class,
        "BODY_TEMPERATURE" to BodyTemperatureRecord::class,
        "BASAL_BODY_TEMPERATURE" to BasalBodyTemperatureRecord::class,
        "HRV" to HeartRateVariabilityRmssdRecord::class,
        "VO2_MAX" to Vo2MaxRecord::class,
        "SKIN_TEMPERATURE" to SkinTemperatureRecord::class,
        "MENSTRUATION_FLOW" to MenstruationFlowRecord::class,
        "OVULATION_TEST" to OvulationTestRecord::class,
        "SEXUAL_ACTIVITY" to SexualActivityRecord::class,
        "CERVICAL_MUCUS" to CervicalMucusRecord::class,
        "INTERMENSTRUAL_BLEEDING" to IntermenstrualBleedingRecord::class,
        "MENSTRUATION_PERIOD" to MenstruationPeriodRecord::class,
    )

fun Record.metricObservation(): MetricObservation {
    // first throws NoSuchElementException when the record's class is absent from the map, so a new
    // record type must be added here as well as in the when below.
    val metricKey = metricHealthTypes.entries.first { it.value.isInstance(this) }.key
    val times = times()
    val points = JSONArray()
    when (this) {
        is HeartRateRecord -> samples.forEach {
            // Heart rate emits one point per sample, at that sample's own time, with the value
            // stored as decimal bpm text rather than f64 bits.
            points.addPoint(times, it.time, value = json("bpm" to it.beatsPerMinute.toString()))
        }
        is RestingHeartRateRecord -> points.addPoint(times, value = json("bpm" to beatsPerMinute.toString()))
        is StepsRecord -> points.addLong(times, count)
        is WheelchairPushesRecord -> points.addLong(times, count)
        is DistanceRecord -> points.addDouble(times, distance.inMeters)
        is ElevationGainedRecord -> points.addDouble(times, elevation.inMeters)
        is ActiveCaloriesBurnedRecord -> points.addDouble(times, energy.inKilocalories)
        is TotalCaloriesBurnedRecord -> points.addDouble(times, energy.inKilocalories)
        is HydrationRecord -> points.addDouble(times, volume.inMilliliters)
        is FloorsClimbedRecord -> points.addDouble(times, floors)
        is SpeedRecord -> samples.forEach {
            // Sample-based records put one point per sample at the sample's time, all on component
            // 0.
            points.addDouble(times, it.speed.inMetersPerSecond, it.time)
        }
        is PowerRecord -> samples.forEach {
            points.addDouble(times, it.power.inWatts, it.time)
        }
        is StepsCadenceRecord -> samples.forEach {
            points.addDouble(times, it.rate, it.time)
        }
        is CyclingPedalingCadenceRecord -> samples.forEach {
            points.addDouble(times, it.revolutionsPerMinute, it.time)
        }
        is RespiratoryRateRecord -> points.addDouble(times, rate)
        is WeightRecord -> points.addDouble(times, weight.inKilograms)
        is BodyWaterMassRecord -> points.addDouble(times, mass.inKilograms)
        is BoneMassRecord -> points.addDouble(times, mass.inKilograms)
        is LeanBodyMassRecord -> points.addDouble(times, mass.inKilograms)
        is HeightRecord -> points.addDouble(times, height.inMeters)
        is BodyFatRecord -> points.addDouble(times, percentage.value)
        is OxygenSaturationRecord -> points.addDouble(times, percentage.value)
        is BasalMetabolicRateRecord -> points.addDouble(times, basalMetabolicRate.inKilocaloriesPerDay)
        is BloodGlucoseRecord -> points.addDouble(times, level.inMillimolesPerLiter)
        is BloodPressureRecord -> {
            // Systolic and diastolic share the start instant and are told apart only by component
            // 0 and component 1.
            points.addDouble(times, systolic.inMillimetersOfMercury, component = 0)
            points.addDouble(times, diastolic.inMillimetersOfMercury, component = 1)
        }
        is BodyTemperatureRecord -> points.addDouble(times, temperature.inCelsius)
        is BasalBodyTemperatureRecord -> points.addDouble(times, temperature.inCelsius)
        is HeartRateVariabilityRmssdRecord -> points.addDouble(times, heartRateVariabilityMillis)
        is Vo2MaxRecord -> points.addDouble(times, vo2MillilitersPerMinuteKilogram)
        is SkinTemperatureRecord -> {
            // The baseline is optional and goes on component 1 at the record start, while each
            // delta is component 0 at its own time. With no baseline and no deltas the array stays
            // empty, and the check below throws.
            baseline?.let { points.addDouble(times, it.inCelsius, component = 1) }
            deltas.forEach { points.addDouble(times, it.delta.inCelsius, it.time, 0) }
        }
        is MenstruationFlowRecord -> points.addLong(times, flow.toLong())
        is OvulationTestRecord -> points.addLong(times, result.toLong())
        is SexualActivityRecord -> points.addLong(times, protectionUsed.toLong())
        is CervicalMucusRecord -> {
            // The enumerated Int constants are stored as i64 integers, with appearance on
            // component 0 and sensation on component 1.
            points.addLong(times, appearance.toLong(), component = 0)
            points.addLong(times, sensation.toLong(), component = 1)
        }
        is IntermenstrualBleedingRecord -> points.addLong(times, 1)
        is MenstruationPeriodRecord -> points.addLong(times, 1)
        else -> error("unsupported_metric")
    }
    // Sample records with no samples, such as a HeartRateRecord with an empty sample list, reach
    // here with no points. They are rejected with IllegalArgumentException before any JSON is
    // built.
    if (points.length() <= 0) throw IllegalArgumentException("empty_source_series")
    // Manufacturer and model are joined with a space, skipping whichever is null. deviceLabel is
    // null only when the record carries no device at all.
    val deviceLabel = metadata.device?.let { listOfNotNull(it.manufacturer, it.model).joinToString(" ") }
    // The "null" and "text:" prefixes keep a missing device distinct from any label text in the
    // derived device id.
    val sourceDevice = importedId("source-device:${if (deviceLabel == null) "null" else "text:$deviceLabel"}")
    val source = json(
        "origin" to "HEALTH_CONNECT",
        "device" to sourceDevice,
        "package" to metadata.dataOrigin.packageName,
        "namespace" to "record",
        "deviceLabel" to deviceLabel,
    )
    val payload =
        json(
            "metric" to metricKey,
            "source" to source,
            "zone" to (times.startOffset ?: ZoneId.systemDefault()).id,
            "startOffset" to times.startOffset?.totalSeconds,
            "endOffset" to times.endOffset?.totalSeconds,
            "stream" to null,
        )
    val event =
        json(
            "id" to importedId("event:hc:$metricKey:${metadata.id}"),
            "key" to b64(metadata.id),
            "sourceVersion" to metadata.clientRecordVersion.toString(),
            "sourceOrder" to null,
            "modified" to instant(metadata.lastModifiedTime),
            "start" to instant(times.start),
            "end" to times.end?.let { instant(it) },
        )
    // A lone point is stored under "single" and several points under "points". The serialized
    // instants are compared, so a StepsRecord point, which is stamped at times.start, has "at"
    // replaced by JSON null because it repeats the event start. A lone heart-rate sample at a
    // later time keeps its instant.
    if (points.length() == 1) {
        val point = points.getJSONObject(0)
        if (point.getJSONObject("at").toString() == instant(times.start).toString()) {
            point.put("at", JSONObject.NULL)
        }
        event.put("single", point)
    } else {
        event.put("points", points)
    }
    return MetricObservation(payload, event)
}

/**
 * Every point in the array is built here. "at" defaults to the record start and component defaults
 * to 0, so single-reading records need neither argument.
 */
private fun JSONArray.addPoint(
    times: HealthTimes,
    at: Instant = times.start,
    component: Int = 0,
    value: JSONObject,
) {
    put(json("at" to instant(at), "component" to component, "value" to value))
}

/**
 * For example, 1.0 has raw bits 0x3FF0000000000000 and becomes "3ff0000000000000" in lowercase.
 * toUnsignedString turns the sign bit into plain hex, so -1.0 gives "bff0000000000000". padStart
 * restores leading zeros, so 0.0 becomes sixteen zeros.
 */
private fun JSONArray.addDouble(times: HealthTimes, value: Double, at: Instant = times.start, component: Int = 0) {
    // NaN and infinite values make require throw IllegalArgumentException, which aborts the whole
    // observation rather than skipping the point.
    require(value.isFinite())
    // Raw IEEE 754 bits as zero-padded 16-digit hex.
    addPoint(times, at, component, json("f64" to java.lang.Long.toUnsignedString(value.toRawBits(), 16).padStart(16, '0')))
}

private fun JSONArray.addLong(times: HealthTimes, value: Long, component: Int = 0) {
    // Integer points always sit at times.start because there is no instant parameter. The value is
    // decimal text, so 1234 steps gives "1234".
    addPoint(times, component = component, value = json("i64" to value.toString()))
}
