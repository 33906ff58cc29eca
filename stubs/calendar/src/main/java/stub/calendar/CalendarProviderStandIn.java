/*
 * Serves calendars and daily-repeating event instances from stubs/calendar/calendar.json, through
 * an in-memory SQLite database filled once in onCreate. Unlike Android's calendar provider, it
 * checks no calendar permission and refuses every write.
 */
package stub.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It serves the calendars and event instances of a small data file, stubs/calendar/calendar.json
 * (each event recurs daily at its clock times in the device zone, from yesterday to tomorrow), through the provider's own
 * content URIs; queries keep their projection and selection. Tests register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY).
 */
public final class CalendarProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars(" + Calendars._ID + " TEXT," + Calendars.CALENDAR_DISPLAY_NAME + " TEXT,"
            + Calendars.ACCOUNT_NAME + " TEXT," + Calendars.CALENDAR_COLOR + " INTEGER," + Calendars.SYNC_EVENTS + " INTEGER DEFAULT 1,"
            + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER DEFAULT " + Calendars.CAL_ACCESS_OWNER + ")");
        db.execSQL("CREATE TABLE instances(" + Instances.EVENT_ID + " TEXT," + Instances.CALENDAR_ID + " TEXT," + Instances.BEGIN + " INTEGER,"
            + Instances.END + " INTEGER," + Instances.TITLE + " TEXT," + Instances.DESCRIPTION + " TEXT," + Instances.EVENT_LOCATION + " TEXT,"
            + Instances.ALL_DAY + " INTEGER DEFAULT 0," + Instances.RRULE + " TEXT," + Instances.RDATE + " TEXT," + Instances.ORIGINAL_ID + " TEXT,"
            + Instances.ORIGINAL_INSTANCE_TIME + " INTEGER," + Instances.STATUS + " INTEGER," + Instances.SELF_ATTENDEE_STATUS + " INTEGER)");
        try {
            File file = new File(System.getProperty("basedir", "."), "stubs/calendar/calendar.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray calendars = data.getJSONArray("calendars");
            for (int i = 0; i < calendars.length(); i++) {
                JSONObject c = calendars.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put(Calendars._ID, c.getString("id"));
                row.put(Calendars.CALENDAR_DISPLAY_NAME, c.getString("name"));
                row.put(Calendars.ACCOUNT_NAME, c.getString("account"));
                row.put(Calendars.CALENDAR_COLOR, c.getInt("color"));
                db.insert("calendars", null, row);
            }
            JSONArray events = data.getJSONArray("events");
            // Rows exist only for yesterday, today and tomorrow as of onCreate, whatever window a
            // query asks for. Android's provider expands recurring events over the requested
            // range.
            for (LocalDate day = LocalDate.now().minusDays(1); !day.isAfter(LocalDate.now().plusDays(1)); day = day.plusDays(1)) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    ContentValues row = new ContentValues();
                    row.put(Instances.EVENT_ID, e.getString("id"));
                    row.put(Instances.CALENDAR_ID, e.getString("calendar"));
                    row.put(Instances.BEGIN, millis(day, e.getString("start")));
                    row.put(Instances.END, millis(day, e.getString("end")));
                    row.put(Instances.TITLE, e.getString("title"));
                    row.put(Instances.EVENT_LOCATION, e.optString("location", null));
                    row.put(Instances.RRULE, "FREQ=DAILY");
                    db.insert("instances", null, row);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("calendar stand-in data", e);
        }
        return true;
    }

    private static long millis(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Any other URI is read as instances/when/<begin>/<end>. Android's provider also serves
        // events, attendees, reminders and other tables.
        if (path.get(0).equals("calendars")) return db.query("calendars", projection, selection, args, null, null, sortOrder);
        // instances/when/<begin>/<end>: the instances overlapping the window.
        String window = Instances.BEGIN + "<" + Long.parseLong(path.get(3)) + " AND " + Instances.END + ">" + Long.parseLong(path.get(2));
        return db.query("instances", projection, selection == null ? window : "(" + selection + ") AND " + window, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }
}
