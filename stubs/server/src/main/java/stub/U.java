// Stand-in for the app's own server (stubs/server): shared helpers (hashes, ids, times, typed
// field access) and the error envelope the client parses.
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** An HTTP refusal: answered as {"kind":"error","code":C,"retryAfterSeconds":null[,"reason":R]}. */
final class Fault extends RuntimeException {
    final int status;
    final String code;
    final String reason;

    Fault(int status, String code) { this(status, code, null); }

    Fault(int status, String code, String reason) {
        super(status + " " + code, null, false, false);
        this.status = status; this.code = code; this.reason = reason;
    }

    Map<String, Object> envelope() {
        Map<String, Object> m = Json.map("kind", "error", "code", code, "retryAfterSeconds", null);
        if (reason != null) m.put("reason", reason);
        return m;
    }
}

final class U {
    private U() {}

    static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern UUID_RX = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern INT64 = Pattern.compile("^(0|-?[1-9][0-9]{0,18})$");

    static String sha(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha(String s) { return sha(s.getBytes(StandardCharsets.UTF_8)); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String uuid() { return UUID.randomUUID().toString(); }

    /** The name-based UUID the client derives for content stored as a file: UUIDv3 of the hex sha. */
    static String contentId(String sha) { return UUID.nameUUIDFromBytes(sha.getBytes(StandardCharsets.US_ASCII)).toString(); }

    static boolean isUuid(Object s) { return s instanceof String && UUID_RX.matcher((String) s).matches(); }

    static boolean isHex64(Object s) { return s instanceof String && HEX64.matcher((String) s).matches(); }

    static boolean isInt64(Object s) {
        if (!(s instanceof String) || !INT64.matcher((String) s).matches()) return false;
        try { Long.parseLong((String) s); return true; } catch (NumberFormatException e) { return false; }
    }

    static String now() { return Instant.now().toString(); }

    static Map<String, Object> ts(Instant t) { return Json.map("s", Long.toString(t.getEpochSecond()), "n", (long) t.getNano()); }

    // ---- typed access; a missing or mistyped field is a 400 "invalid" ----

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (!(v instanceof String)) throw new Fault(400, "invalid");
        return (String) v;
    }

    static String opt(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof String ? (String) v : null;
    }

    static String id(Map<String, Object> m, String k) {
        String v = str(m, k);
        if (!isUuid(v)) throw new Fault(400, "invalid");
        return v;
    }

    /** An int64 carried as a decimal string. */
    static long int64(Map<String, Object> m, String k) {
        String v = str(m, k);
        if (!isInt64(v)) throw new Fault(400, "invalid");
        return Long.parseLong(v);
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (!(v instanceof Long)) throw new Fault(400, "invalid");
        return (Long) v;
    }

    static boolean bool(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (!(v instanceof Boolean)) throw new Fault(400, "invalid");
        return (Boolean) v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) { return v instanceof Map ? (Map<String, Object>) v : null; }

    static Map<String, Object> obj(Map<String, Object> m, String k) {
        Map<String, Object> v = obj(m == null ? null : m.get(k));
        if (v == null) throw new Fault(400, "invalid");
        return v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (!(v instanceof List)) throw new Fault(400, "invalid");
        return (List<Object>) v;
    }

    static List<Map<String, Object>> objects(Map<String, Object> m, String k) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(m, k)) {
            Map<String, Object> v = obj(o);
            if (v == null) throw new Fault(400, "invalid");
            out.add(v);
        }
        return out;
    }

    /** The local time ("HH:mm") an entity starts at, in its own zone (else UTC); empty when it has none. */
    static String timeOf(Map<String, Object> body) {
        String zone = opt(body, "zone");
        for (String k : new String[] {"start", "at", "time"}) {
            Map<String, Object> t = obj(body.get(k));
            String s = t == null ? null : opt(t, "s");
            if (s != null && isInt64(s))
                return LocalTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(s)), ZoneId.of(zone == null ? "UTC" : zone)).truncatedTo(ChronoUnit.MINUTES).toString();
        }
        return "";
    }

    /** The day an entity belongs to: its own "day", else the UTC date of its start or time. */
    static String dayOf(Map<String, Object> body) {
        if (body == null) return null;
        String day = opt(body, "day");
        if (day != null) return day;
        for (String k : new String[] {"start", "at", "time"}) {
            Map<String, Object> t = obj(body.get(k));
            String s = t == null ? null : opt(t, "s");
            if (s != null && isInt64(s)) return LocalDate.ofInstant(Instant.ofEpochSecond(Long.parseLong(s)), ZoneOffset.UTC).toString();
        }
        return null;
    }
}
