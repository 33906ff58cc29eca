/*
 * Reduces the timing of any supported Health Connect record to a single HealthTimes value so later
 * code need not know each record type. Record.times() matches on the concrete record class.
 * Interval records such as steps, sleep, exercise or nutrition copy their start and end times and
 * both zone offsets. Point-in-time records such as weight, blood pressure or menstruation flow put
 * their single time and offset into the start fields and leave both end fields null. Any record
 * class without its own branch reaches the else branch, where error() throws
 * IllegalStateException. Supporting a new record type therefore needs its own branch.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneOffset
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
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.IntermenstrualBleedingRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OvulationTestRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord

/**
 * Only start is always set. end and endOffset are null for point-in-time records, and either
 * offset may also be null when the source record carries none, since Health Connect zone offsets
 * are nullable. For example, a WeightRecord at instant T with offset +02:00 gives HealthTimes(T,
 * null, +02:00, null). A StepsRecord from 10:00Z to 10:30Z with no offsets gives
 * HealthTimes(10:00Z, 10:30Z, null, null). Because the times are Instants, the offsets only
 * describe the local clock and do not shift start or end. Being a data class, two values with
 * equal fields compare equal.
 */
data class HealthTimes(val start:Instant,val end:Instant?,val startOffset:ZoneOffset?,val endOffset:ZoneOffset?)

/**
 * Time information of a Health Connect record. Instantaneous records have
 * no end time and no end zone offset.
 */
fun Record.times(): HealthTimes =
    when (this) {
        is SleepSessionRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is ExerciseSessionRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is HeartRateRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is DistanceRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is ActiveCaloriesBurnedRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is SpeedRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is StepsCadenceRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is StepsRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is ElevationGainedRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is PowerRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is RespiratoryRateRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is NutritionRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is WeightRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is HeightRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BodyFatRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BodyWaterMassRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BoneMassRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is LeanBodyMassRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BasalMetabolicRateRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BloodGlucoseRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BloodPressureRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BodyTemperatureRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is BasalBodyTemperatureRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is OxygenSaturationRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is RestingHeartRateRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is HeartRateVariabilityRmssdRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is Vo2MaxRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is HydrationRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is TotalCaloriesBurnedRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is FloorsClimbedRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is WheelchairPushesRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is CyclingPedalingCadenceRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is SkinTemperatureRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is MindfulnessSessionRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is PlannedExerciseSessionRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is MenstruationPeriodRecord ->
            HealthTimes(startTime, endTime, startZoneOffset, endZoneOffset)
        is MenstruationFlowRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is IntermenstrualBleedingRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is CervicalMucusRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is OvulationTestRecord ->
            HealthTimes(time, null, zoneOffset, null)
        is SexualActivityRecord ->
            HealthTimes(time, null, zoneOffset, null)
        else -> error("Unsupported record")
    }
