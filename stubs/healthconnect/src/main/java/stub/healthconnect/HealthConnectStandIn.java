package stub.healthconnect;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.health.connect.changelog.ChangeLogTokenResponse;
import android.health.connect.changelog.ChangeLogsRequest;
import android.health.connect.changelog.ChangeLogsResponse;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.os.OutcomeReceiver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's Health Connect service (the "healthconnect" system service behind
 * android.health.connect.HealthConnectManager), which Robolectric lacks: a shadow of the platform manager that
 * serves the records of a small data file, stubs/healthconnect/health.json (sleep, steps, heart rate, a workout
 * and a weight, each placed the given minutes before now, or all squeezed in after the moment set by install when
 * that is later), with change tokens that report no later changes. Which permissions are granted stays with
 * the package manager, as on a phone. The test host names the shadow in robolectric.properties and publishes
 * the service with install().
 */
@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HealthConnectStandIn {
    private static volatile Instant from;

    /** Publishes the service; records are placed after [after] when it is set (the start of the day on screen). */
    public static void install(Instant after) {
        from = after;
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
            ReflectionHelpers.createNullProxy(IHealthConnectService.class));
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) ((ReadRecordsRequestUsingFilters<T>) request).getTimeRangeFilter();
        List<T> out = new ArrayList<>();
        for (Record record : records()) {
            if (request.getRecordType().isInstance(record) && overlaps(record, range)) out.add(request.getRecordType().cast(record));
        }
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(out, -1)));
    }

    @Implementation
    protected void getChangeLogToken(ChangeLogTokenRequest request, Executor executor,
            OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException> callback) {
        executor.execute(() -> callback.onResult(new ChangeLogTokenResponse("token-" + Instant.now().toEpochMilli())));
    }

    @Implementation
    protected void getChangeLogs(ChangeLogsRequest request, Executor executor,
            OutcomeReceiver<ChangeLogsResponse, HealthConnectException> callback) {
        executor.execute(() -> callback.onResult(
            new ChangeLogsResponse(new RecordsParcel(new ArrayList<>()), new ArrayList<>(), request.getToken(), false)));
    }

    private static boolean overlaps(Record record, TimeInstantRangeFilter range) {
        Instant start = record instanceof InstantRecord ? ((InstantRecord) record).getTime() : ((IntervalRecord) record).getStartTime();
        Instant end = record instanceof InstantRecord ? start : ((IntervalRecord) record).getEndTime();
        return (range.getStartTime() == null || !end.isBefore(range.getStartTime()))
            && (range.getEndTime() == null || start.isBefore(range.getEndTime()));
    }

    /** The data file's records, placed relative to now. */
    private static List<Record> records() {
        try {
            File file = new File(System.getProperty("basedir", "."), "stubs/healthconnect/health.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Instant now = Instant.now();
            List<Record> out = new ArrayList<>();
            JSONArray records = data.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.getJSONObject(i);
                Metadata meta = new Metadata.Builder().setId(r.getString("id")).setLastModifiedTime(now)
                    .setDataOrigin(new DataOrigin.Builder().setPackageName(data.getString("package")).build()).build();
                switch (r.getString("type")) {
                    case "sleep":
                        out.add(new SleepSessionRecord.Builder(meta, at(now, r.getInt("from")), at(now, r.getInt("to")))
                            .setTitle(r.getString("title")).build());
                        break;
                    case "steps":
                        out.add(new StepsRecord.Builder(meta, at(now, r.getInt("from")), at(now, r.getInt("to")), r.getLong("count")).build());
                        break;
                    case "heartRate":
                        List<HeartRateRecord.HeartRateSample> samples = new ArrayList<>();
                        JSONArray bpm = r.getJSONArray("bpm");
                        for (int j = 0; j < bpm.length(); j++) samples.add(new HeartRateRecord.HeartRateSample(bpm.getLong(j), at(now, r.getInt("from") - j)));
                        out.add(new HeartRateRecord.Builder(meta, at(now, r.getInt("from")), at(now, r.getInt("to")), samples).build());
                        break;
                    case "exercise":
                        out.add(new ExerciseSessionRecord.Builder(meta, at(now, r.getInt("from")), at(now, r.getInt("to")), r.getInt("exercise"))
                            .setTitle(r.getString("title")).build());
                        break;
                    default:
                        out.add(new WeightRecord.Builder(meta, at(now, r.getInt("at")), Mass.fromGrams(r.getDouble("grams"))).build());
                }
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("health connect stand-in data", e);
        }
    }

    /**
     * [minutes] (at most 240) before now; when those four hours reach before the install moment, every record is squeezed,
     * in order, into the time since it, so an interval's start stays before its end.
     */
    private static Instant at(Instant now, int minutes) {
        Instant at = now.minus(Duration.ofMinutes(minutes));
        Instant start = from;
        if (start == null || !now.minus(Duration.ofMinutes(240)).isBefore(start)) return at;
        return start.plusMillis(Duration.between(start, now).toMillis() * (240 - minutes) / 240);
    }
}
