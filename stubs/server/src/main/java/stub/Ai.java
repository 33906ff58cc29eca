// Stand-in for the app's own server (stubs/server): the assistant, meal estimates, stories, story
// freshness and AI feedback. No model is served anywhere, so each answer is computed plainly from
// the request and the diary the server holds, with the protocol states the app drives.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Ai {
    static final class Request {
        String id, user, purpose, day, source, sourceSha, status, error, reply, prepared;
        long step, head, collectingMs, providerSentMs, cancelMs, created = System.currentTimeMillis();
    }

    static final class Meal {
        String id, user, status;
        Map<String, Object> body, estimate;
        Instant at;
    }

    static final class Story {
        String id, user, period, start, end, language, status, error, previous, report;
        long rev, total, prepared, generation;
        boolean acked;
    }

    static final Set<String> ACTIVE = Set.of("dispatching", "awaiting_continue");
    static final Set<String> STORY_ACTIVE = Set.of("accepted", "preparing", "prepared", "dispatching", "running");

    final Server s;
    final Map<String, Request> requests = new LinkedHashMap<>();
    final Map<String, Meal> meals = new LinkedHashMap<>();
    final Map<String, Story> stories = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> feedback = new LinkedHashMap<>();
    /** Per account, how its story jobs end (POST /stub/story-outcome): "held", "retryable" or "lost". */
    final Map<String, String> storyOutcome = new LinkedHashMap<>();

    Ai(Server s) { this.s = s; }

    private void later(Runnable r) {
        s.timer.schedule(() -> { synchronized (s) { r.run(); } }, s.delayMs, TimeUnit.MILLISECONDS);
    }

    private Diary diary(String user) { return s.acc.users.get(user).diary; }

    // ------------------------------------------------------------ assistant

    Map<String, Object> request(Accounts.Install me, Diary d, Map<String, Object> b) {
        if (!"assistantRequest".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "requestId"), purpose = U.str(b, "purpose"), day = U.str(b, "day");
        Map<String, Object> source = U.obj(b, "source");
        String message = U.id(source, "id"), sha = U.str(source, "sha256");
        boolean retry = U.bool(b, "retry");
        if (!Set.of("CHAT", "DAY_REVIEW").contains(purpose)) throw new Fault(400, "invalid");
        Request r = requests.get(id);
        if (r != null) {
            if (!r.user.equals(me.user) || !r.source.equals(message)) throw new Fault(409, "request_conflict");
            if (retry && r.status.equals("retryable")) begin(r, d);
            return view(r);
        }
        if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "request_device");
        Diary.Entity m = d.entities.get(message);
        if (m == null || m.deleted || !m.kind.equals("message") || !"USER".equals(m.body.get("author")) || !purpose.equals(m.body.get("purpose"))
            || !day.equals(m.body.get("day"))) throw new Fault(409, "source_mismatch");
        String text = String.valueOf(m.body.get("text"));
        if (!U.sha(text).equals(sha) && !U.sha(text.trim()).equals(sha)) throw new Fault(409, "source_mismatch");
        if (text.length() > 20000) throw new Fault(409, "source_length");
        for (Request other : requests.values())
            if (other.source.equals(message) && !Set.of("failed", "cancelled").contains(other.status)) throw new Fault(409, "source_has_request");
        r = new Request();
        r.id = id; r.user = me.user; r.purpose = purpose; r.day = day; r.source = message; r.sourceSha = sha;
        requests.put(id, r);
        begin(r, d);
        return view(r);
    }

    private void begin(Request r, Diary d) {
        r.head = d.head; r.error = null; r.collectingMs = Math.max(1, System.currentTimeMillis() - r.created);
        if (r.purpose.equals("DAY_REVIEW") && r.step == 0) {
            // A review first hands back what it prepared from the day, and runs once the phone continues.
            r.status = "awaiting_continue"; r.step = 1; r.prepared = digest(d, r.day);
            return;
        }
        dispatch(r);
    }

    private void dispatch(Request r) {
        r.status = "dispatching"; r.providerSentMs = Math.max(1, System.currentTimeMillis() - r.created);
        later(() -> complete(r));
    }

    Request req(Accounts.Install me, String id) {
        Request r = requests.get(id);
        if (r == null || !r.user.equals(me.user)) throw new Fault(404, "not_found");
        return r;
    }

    Map<String, Object> view(Request r) {
        Map<String, Object> progress = Json.map("collectingMs", r.collectingMs);
        if (r.providerSentMs > 0) progress.put("providerSentMs", r.providerSentMs);
        Map<String, Object> m = Json.map("requestId", r.id, "status", r.status, "error", r.error, "context",
            Json.map("head", Long.toString(r.head), "sha256", r.prepared != null ? r.prepared : r.sourceSha,
                "manifest", Json.map("cancelRequestedMs", r.cancelMs)), "progress", progress);
        if (r.reply != null) m.put("reply", r.reply);
        if (r.status.equals("awaiting_continue")) m.put("next", Json.map("step", r.step, "prepared", r.prepared));
        return m;
    }

    Map<String, Object> progress(Accounts.Install me, String id) {
        Request r = req(me, id);
        Map<String, Object> v = view(r);
        return Json.map("progress", v.get("progress"), "active", ACTIVE.contains(r.status));
    }

    Map<String, Object> proceed(Accounts.Install me, Diary d, String id, Map<String, Object> b) {
        Request r = req(me, id);
        if (!"assistantContinue".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        if (Set.of("completed", "failed", "cancelled", "unknown").contains(r.status)) throw new Fault(409, "request_terminal");
        if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "request_device");
        boolean ok = (r.status.equals("awaiting_continue") || (r.status.equals("retryable") && U.bool(b, "retry")))
            && U.num(b, "step") == r.step && U.str(b, "prepared").equals(r.prepared);
        if (!ok) throw new Fault(409, "step_conflict");
        // The phone waits on the continue itself: it answers once the analysis is written.
        r.status = "dispatching"; r.providerSentMs = Math.max(1, System.currentTimeMillis() - r.created);
        complete(r);
        return view(r);
    }

    Map<String, Object> cancel(Accounts.Install me, String id) {
        Request r = req(me, id);
        if (Set.of("dispatching", "awaiting_continue", "retryable").contains(r.status)) {
            r.status = "cancelled"; r.cancelMs = System.currentTimeMillis();
        }
        return view(r);
    }

    /** Writes the reply as an ASSISTANT message answering the user's message; the app pulls it. */
    private void complete(Request r) {
        if (!r.status.equals("dispatching")) return;
        Diary d = diary(r.user);
        Diary.Entity src = d.entities.get(r.source);
        if (src == null || src.deleted) {
            r.status = "failed"; r.error = "source_missing";
            return;
        }
        String text = String.valueOf(src.body.get("text")).trim();
        String reply = r.purpose.equals("DAY_REVIEW") ? review(d, r.day, text) : chat(d, r.day, text);
        long order = Long.parseLong(String.valueOf(src.body.get("order"))) + 1;
        String id = U.uuid();
        d.write(id, "message", Json.map("type", "message", "sourceKey", id, "day", r.day, "text", reply,
            "createdAt", Long.toString(Math.max(System.currentTimeMillis(), order)), "order", Long.toString(order), "author", "ASSISTANT",
            "purpose", r.purpose, "replyKey", src.body.get("sourceKey"), "replyTo", r.source), false);
        d.close();
        r.reply = id; r.status = "completed";
    }

    /** What the day holds ("2 notes, 3 measurements"); its notes' titles or texts go to notes. */
    private static String summary(Diary d, String day, List<String> notes) {
        Map<String, Long> kinds = new TreeMap<>();
        for (Diary.Entity e : d.day(day, day)) {
            if (e.kind.equals("message") || e.kind.equals("savedReport")) continue;
            kinds.merge(e.kind, 1L, Long::sum);
            Object line = e.body.get("title") != null ? e.body.get("title") : e.body.get("text");
            if (e.kind.equals("note") && line != null) notes.add(String.valueOf(line).strip());
        }
        kinds.put("measurement", d.metrics.values().stream().filter(m -> !m.deleted && day.equals(U.dayOf(m.record))).count());
        StringBuilder b = new StringBuilder();
        kinds.forEach((k, v) -> { if (v > 0) b.append(b.length() > 0 ? ", " : "").append(v).append(' ').append(k).append(v == 1 ? "" : "s"); });
        return b.length() == 0 ? "no entries" : b.toString();
    }

    private static String digest(Diary d, String day) {
        List<String> notes = new ArrayList<>();
        return U.sha(day + "\n" + summary(d, day, notes) + "\n" + notes);
    }

    private static String chat(Diary d, String day, String text) {
        String quote = text.length() > 200 ? text.substring(0, 200) + "…" : text;
        return "You wrote: \"" + quote + "\" (" + text.split("\\s+").length + " words).\n\nOn " + day + " your diary holds "
            + summary(d, day, new ArrayList<>()) + ".";
    }

    private static String review(Diary d, String day, String text) {
        List<String> notes = new ArrayList<>();
        StringBuilder b = new StringBuilder("## Day review " + day + "\n\n- Entries: " + summary(d, day, notes) + "\n");
        for (String n : notes) if (!n.isEmpty()) b.append("- Note: ").append(n.length() > 120 ? n.substring(0, 120) + "…" : n).append('\n');
        return b.append("- Your review: ").append(text.split("\\s+").length).append(" words\n").toString();
    }

    // ------------------------------------------------------------ meal estimates

    /** Per 100 g: kcal, protein, fat, carbs, usual portion (g); names in English and Russian. */
    private static final Object[][] FOODS = {
        {"apple|яблок", 52, .3, .2, 14, 180}, {"banana|банан", 89, 1.1, .3, 23, 120}, {"bread|toast|хлеб", 265, 9, 3.2, 49, 40},
        {"rice|рис", 130, 2.7, .3, 28, 180}, {"buckwheat|гречк", 110, 4.2, 1.1, 21, 180}, {"oat|porridge|овсян|каш", 88, 3, 1.7, 15, 250},
        {"egg|яйц|омлет", 155, 13, 11, 1.1, 55}, {"chicken|куриц", 165, 31, 3.6, 0, 150}, {"beef|steak|говя", 250, 26, 15, 0, 150},
        {"fish|salmon|рыб", 140, 20, 6, 0, 150}, {"salad|салат", 20, 1, .2, 3.5, 150}, {"potato|картоф|картош", 80, 2, .1, 17, 200},
        {"pasta|макарон|паст", 158, 5.8, .9, 31, 200}, {"cheese|сыр", 350, 25, 27, 2, 30}, {"milk|молок", 60, 3.2, 3.2, 4.8, 250},
        {"coffee|кофе", 2, .1, 0, .3, 200}, {"tea|чай", 1, 0, 0, .2, 200}, {"soup|суп|борщ", 45, 2, 1.5, 5, 300},
    };
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(kg|кг|g|gr|г|гр|ml|мл|pcs|шт|x)?\\b", Pattern.UNICODE_CHARACTER_CLASS);

    Map<String, Object> meal(Accounts.Install me, Map<String, Object> b) {
        if (!"mealEstimate".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "requestId"), text = b.get("text") == null ? "" : U.str(b, "text"), title = U.opt(b, "title");
        if (!Set.of("meal", "addition").contains(U.str(b, "role")) || !Set.of("en", "ru").contains(U.str(b, "language"))
            || text.length() > 2000 || (title != null && title.length() > 120)) throw new Fault(400, "invalid");
        List<Map<String, Object>> images = U.objects(b, "images");
        if (images.size() > 3) throw new Fault(400, "invalid");
        for (Map<String, Object> img : images) {
            byte[] jpeg;
            try { jpeg = Base64.getDecoder().decode(U.str(img, "jpeg")); } catch (IllegalArgumentException e) { throw new Fault(400, "invalid"); }
            if (!U.sha(jpeg).equals(U.str(img, "sha256"))) throw new Fault(400, "image_sha");
        }
        Meal m = meals.get(id);
        if (m != null) {
            if (!m.user.equals(me.user)) throw new Fault(409, "request_conflict");
            return mealResult(m);
        }
        if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "request_device");
        m = new Meal();
        m.id = id; m.user = me.user; m.status = "dispatching";
        m.body = Json.map("role", b.get("role"), "language", b.get("language"), "title", title, "text", text, "images", (long) images.size());
        meals.put(id, m);
        Meal meal = m;
        later(() -> estimate(meal));
        return mealResult(m);
    }

    Map<String, Object> mealView(Accounts.Install me, String id) {
        Meal m = meals.get(id);
        if (m == null || !m.user.equals(me.user)) throw new Fault(404, "not_found");
        return mealResult(m);
    }

    private static Map<String, Object> mealResult(Meal m) {
        Map<String, Object> r = Json.map("status", m.status, "error", null, "model", "stub-estimator-1", "promptVersion", "stub-1");
        if (m.estimate != null) { r.put("estimatedAt", U.ts(m.at)); r.put("estimate", m.estimate); }
        return r;
    }

    /** Items parsed from the text ("200 g rice, 2 eggs, apple"), each priced from a small nutrition table. */
    private static void estimate(Meal m) {
        boolean ru = "ru".equals(m.body.get("language"));
        String text = String.valueOf(m.body.get("text"));
        List<Object> items = new ArrayList<>();
        for (String part : text.split("[,;\\n+]|\\s(?:and|with|и|с)\\s")) {
            String p = part.strip();
            if (p.isEmpty()) continue;
            Object[] food = null;
            for (Object[] f : FOODS) if (Pattern.compile("(" + f[0] + ")", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(p).find()) { food = f; break; }
            if (food == null) food = new Object[] {"", 150, 6, 6, 18, 150};
            double grams = ((Number) food[5]).doubleValue();
            Matcher a = AMOUNT.matcher(p);
            if (a.find()) {
                double n = Double.parseDouble(a.group(1).replace(',', '.'));
                String unit = a.group(2) == null ? "" : a.group(2).toLowerCase();
                grams = unit.matches("kg|кг") ? n * 1000 : unit.matches("g|gr|г|гр|ml|мл") ? n : n * grams;
            }
            String name = AMOUNT.matcher(p).replaceFirst("").replaceAll("\\s+", " ").strip();
            if (name.isEmpty()) name = p;
            items.add(item(name, grams, food));
        }
        long photos = (Long) m.body.get("images");
        if (items.isEmpty() && photos > 0) items.add(item(ru ? "Блюдо по фото" : "Meal from photo", 300.0 * photos, new Object[] {"", 150, 6, 6, 18, 300}));
        String title = (String) m.body.get("title");
        if (title == null || title.isBlank()) {
            StringBuilder t = new StringBuilder();
            for (Object i : items) t.append(t.length() > 0 ? ", " : "").append(U.obj(i).get("name"));
            title = t.length() > 120 ? t.substring(0, 120) : t.toString();
        }
        m.estimate = Json.map("recognized", !items.isEmpty(), "title", title, "items", items); m.at = Instant.now();
        m.status = "completed";
    }

    private static Map<String, Object> item(String name, double grams, Object[] f) {
        double k = grams / 100;
        return Json.map("name", name, "grams", dec(grams), "gramsMin", dec(grams * .8), "gramsMax", dec(grams * 1.2),
            "calories", dec(k * ((Number) f[1]).doubleValue()), "protein", dec(k * ((Number) f[2]).doubleValue()),
            "fat", dec(k * ((Number) f[3]).doubleValue()), "carbs", dec(k * ((Number) f[4]).doubleValue()), "inputSource", "text");
    }

    /** The diary's number form: the 16 hex digits of the double's bits (rounded to 0.1). */
    private static String dec(double v) {
        return String.format("%016x", Double.doubleToRawLongBits(BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).doubleValue()));
    }

    // ------------------------------------------------------------ stories

    Map<String, Object> story(Accounts.Install me, Diary d, Map<String, Object> b) {
        if (!"storyRequest".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "requestId"), period = U.str(b, "period");
        if (!me.user.equals(U.str(b, "owner"))) throw new Fault(403, "forbidden");
        // A lost request: the connection drops before the server takes the job.
        if ("lost".equals(storyOutcome.get(me.user))) throw new Fault(0, "lost");
        Story j = stories.get(id);
        if (j != null) {
            if (!j.user.equals(me.user)) throw new Fault(409, "request_conflict");
            return jobView(j);
        }
        LocalDate start;
        try { start = LocalDate.parse(U.str(b, "startDay")); } catch (DateTimeParseException e) { throw new Fault(400, "invalid"); }
        LocalDate end;
        switch (period) {
            case "WEEK": if (start.getDayOfWeek() != DayOfWeek.MONDAY) throw new Fault(400, "invalid"); end = start.plusDays(6); break;
            case "MONTH": if (start.getDayOfMonth() != 1) throw new Fault(400, "invalid"); end = start.plusMonths(1).minusDays(1); break;
            case "YEAR": if (start.getDayOfYear() != 1) throw new Fault(400, "invalid"); end = start.plusYears(1).minusDays(1); break;
            default: throw new Fault(400, "invalid");
        }
        U.int64(b, "replicaHead");
        if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "request_device");
        j = new Story();
        j.id = id; j.user = me.user; j.period = period; j.start = start.toString(); j.end = end.toString();
        j.language = "ru".equals(b.get("language")) ? "ru" : "en"; j.total = ChronoUnit.DAYS.between(start, end) + 1;
        stories.put(id, j);
        run(j);
        return jobView(j);
    }

    private void run(Story j) {
        j.status = "accepted"; j.error = null;
        long generation = ++j.generation;
        later(new Runnable() {
            public void run() {
                if (j.generation != generation || !j.status.equals("accepted")) return;
                String outcome = storyOutcome.get(j.user);
                // A held job keeps running until the hold is lifted or it is cancelled.
                if ("held".equals(outcome)) later(this);
                else if ("retryable".equals(outcome)) { j.status = "retryable"; j.error = "provider_unavailable"; }
                else write(j);
            }
        });
    }

    Story job(Accounts.Install me, String id) {
        Story j = stories.get(id);
        if (j == null || !j.user.equals(me.user)) throw new Fault(404, "not_found");
        return j;
    }

    Map<String, Object> jobView(Story j) {
        Map<String, Object> m = Json.map("requestId", j.id, "status", j.status, "error", j.error,
            "stage", Json.map("prepared", j.prepared, "total", j.total), "previous", j.previous, "acked", j.acked, "retry", "none");
        if (j.report != null) m.put("report", Json.map("id", j.report, "rev", Long.toString(j.rev)));
        return m;
    }

    Map<String, Object> jobAction(Accounts.Install me, Diary d, String id, String verb, Map<String, Object> b) {
        Story j = job(me, id);
        switch (verb) {
            case "cancel":
                if (STORY_ACTIVE.contains(j.status)) j.status = "cancelled";
                return jobView(j);
            case "retry":
                boolean unknown = j.status.equals("unknown");
                if (!Set.of("failed", "retryable", "unknown", "cancelled").contains(j.status) || (unknown && !U.bool(b, "confirmUnknown")))
                    throw new Fault(409, "request_terminal");
                if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "request_device");
                run(j);
                return jobView(j);
            case "ack":
                if (j.report == null || !j.report.equals(U.str(b, "report")) || U.int64(b, "rev") != j.rev) throw new Fault(409, "report_mismatch");
                j.acked = true;
                return jobView(j);
            default: throw new Fault(404, "not_found");
        }
    }

    /** Builds the period's story from its entries and stores it as a savedReport the app pulls. */
    private void write(Story j) {
        Diary d = diary(j.user);
        List<Diary.Entity> entries = new ArrayList<>();
        for (Diary.Entity e : d.day(j.start, j.end))
            if (!Set.of("savedReport", "settings", "boundary", "file", "reportClarification").contains(e.kind)) entries.add(e);
        j.prepared = j.total;
        if (entries.isEmpty()) { j.status = "empty"; return; }
        boolean ru = j.language.equals("ru");
        Map<String, List<Diary.Entity>> byDay = new TreeMap<>();
        for (Diary.Entity e : entries) byDay.computeIfAbsent(U.dayOf(e.body), k -> new ArrayList<>()).add(e);
        List<Object> slides = new ArrayList<>(), sources = new ArrayList<>(), timeline = new ArrayList<>(), perDay = new ArrayList<>(), calendar = new ArrayList<>();
        Map<String, Long> kinds = new TreeMap<>();
        for (Map.Entry<String, List<Diary.Entity>> day : byDay.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (Diary.Entity e : day.getValue()) {
                kinds.merge(e.kind, 1L, Long::sum);
                Object line = e.kind.equals("note") ? (e.body.get("title") != null ? e.body.get("title") : e.body.get("text"))
                    : e.kind.equals("message") ? e.body.get("text") : null;
                text.append("- ").append(e.kind);
                if (line != null) text.append(": ").append(String.valueOf(line).strip().replaceAll("\\s+", " "));
                text.append('\n');
                sources.add(Json.map("key", e.kind + ":" + e.id, "day", day.getKey(), "kind", e.kind, "target", e.id,
                    "status", "current", "rev", Long.toString(e.rev)));
                timeline.add(Json.map("id", e.id, "date", day.getKey(), "time", U.timeOf(e.body), "title", e.kind,
                    "text", line == null ? "" : String.valueOf(line).strip()));
            }
            slides.add(Json.map("id", "day-" + day.getKey(), "title", day.getKey(), "text", text.toString()));
        }
        StringBuilder overview = new StringBuilder();
        kinds.forEach((k, v) -> overview.append(overview.length() > 0 ? ", " : "").append(v).append(' ').append(k));
        String title = (ru ? "История " : "Story ") + j.start + " – " + j.end;
        slides.add(0, Json.map("id", "summary", "title", title, "text",
            (ru ? "Дней с записями: " : "Days with entries: ") + byDay.size() + "/" + j.total + ". " + overview));
        // Slides with data (a kind and its data, drawn as charts): entries per day, the days with entries, every entry.
        for (LocalDate day = LocalDate.parse(j.start); !day.isAfter(LocalDate.parse(j.end)); day = day.plusDays(1)) {
            List<Diary.Entity> of = byDay.get(day.toString());
            perDay.add(Json.map("label", day.toString(), "value", of == null ? 0L : (long) of.size()));
            calendar.add(Json.map("label", day.toString(), "value", of == null ? null : (long) of.size()));
        }
        String unit = ru ? "записей" : "entries";
        slides.add(Json.map("id", "entries", "title", ru ? "Записи по дням" : "Entries per day", "text", entries.size() + " " + unit,
            "kind", "number", "data", Json.map("unit", unit, "value", (long) entries.size(), "values", perDay)));
        slides.add(Json.map("id", "calendar", "title", ru ? "Дни с записями" : "Days with entries", "text", byDay.size() + "/" + j.total,
            "kind", "calendar", "data", Json.map("unit", unit, "value", (long) byDay.size(), "values", calendar, "totalDays", j.total)));
        slides.add(Json.map("id", "timeline", "title", ru ? "Хронология" : "Timeline", "text", entries.size() + " " + unit,
            "kind", "timeline", "data", Json.map("entries", timeline)));
        Map<String, Object> document = Json.map("title", title, "period", j.period, "startDay", j.start, "endDay", j.end,
            "language", j.language, "slides", slides, "sources", sources);
        Diary.Entity prior = null;
        for (Diary.Entity e : d.entities.values())
            if (e.kind.equals("savedReport") && !e.deleted && j.period.equals(e.body.get("period")) && j.start.equals(e.body.get("startDay"))
                && (prior == null || e.c > prior.c)) prior = e;
        j.previous = prior == null ? null : prior.id;
        String id = U.uuid();
        // The phone stores every field but previousTarget as NOT NULL: unused ones are empty.
        Map<String, Object> body = Json.map("type", "savedReport", "sourceKey", "story:" + j.period + ":" + j.start, "period", j.period,
            "startDay", j.start, "endDay", j.end, "through", Long.toString(d.head), "zone", d.context().get("zone"), "language", j.language,
            "createdAt", Long.toString(System.currentTimeMillis()), "state", "READY", "ownerId", j.user, "sourceRevision", Long.toString(d.head),
            "resultHash", U.sha(Json.write(document)), "preparedDays", Long.toString(j.total), "uploadedParts", "0", "currentSlide", "0",
            "viewed", false, "ackPending", false, "cancelPending", false, "previousId", j.previous == null ? "" : j.previous, "serverVersion", "stub-1",
            "sourceChanged", false, "previousTarget", j.previous, "previousDepth", prior == null ? "0" : "1", "documentStatus", "readable",
            "previousStatus", prior == null ? "none" : "resolved", "snapshotJson", "", "planJson", "", "retryId", "", "clarificationsJson", "",
            "errorCode", "", "document", document);
        Diary.Entity report = d.write(id, "savedReport", body, false);
        d.close();
        j.report = id; j.rev = report.rev; j.status = "completed";
    }

    /** Whether the story's entries still stand: sources checked 62 at a time, then new entries and newer stories. */
    @SuppressWarnings("unchecked")
    Map<String, Object> freshness(Diary d, String reportId, Map<String, String> q) {
        String rev = q.get("rev");
        if (rev == null || !U.isInt64(rev) || !U.isUuid(reportId)) throw new Fault(400, "invalid");
        Diary.Entity report = d.entities.get(reportId);
        Map<String, Object> out = Json.map("report", reportId, "rev", rev, "state", "unavailable", "reason", "no_basis", "changed", null,
            "checked", 0L, "total", 0L, "head", Long.toString(d.head));
        if (report == null || report.deleted || !report.kind.equals("savedReport") || report.rev != Long.parseLong(rev)) return out;
        Map<String, Object> doc = U.obj(report.body, "document");
        List<Map<String, Object>> sources = U.objects(doc, "sources");
        String start = U.str(report.body, "startDay"), end = U.str(report.body, "endDay");
        long total = sources.size(), through = Long.parseLong(U.str(report.body, "through"));
        out.put("total", total);
        out.put("reason", null);
        boolean newer = false;
        for (Diary.Entity e : d.entities.values())
            if (e.kind.equals("savedReport") && !e.deleted && e.c > report.c && start.equals(e.body.get("startDay")) && report.body.get("period").equals(e.body.get("period")))
                newer = true;
        if (q.containsKey("since")) {
            long since = Long.parseLong(q.get("since"));
            boolean moved = newer || d.day(start, end).stream().anyMatch(e -> e.c > since && !e.kind.equals("savedReport"))
                || d.entities.values().stream().anyMatch(e -> e.deleted && e.c > since);
            out.put("state", moved ? "checking" : "unchanged");
            if (moved) out.put("carry", "0.0.0");
            return out;
        }
        int from = q.containsKey("from") ? Integer.parseInt(q.get("from")) : 0;
        long changed = 0;
        String carry = q.get("carry");
        if (from > 0 && carry != null) changed = Long.parseLong(carry.split("\\.")[0]);
        int upto = (int) Math.min(total, from + 62L);
        for (int n = from; n < upto; n++) {
            Map<String, Object> src = sources.get(n);
            Diary.Entity e = d.entities.get(U.str(src, "target"));
            if (e == null || e.deleted || !Long.toString(e.rev).equals(src.get("rev"))) changed++;
        }
        out.put("checked", (long) upto);
        if (upto < total) {
            out.put("state", "checking");
            out.put("carry", Math.min(changed, 99999) + ".0." + (upto % 100000));
            return out;
        }
        java.util.Set<String> known = new java.util.HashSet<>();
        sources.forEach(src -> known.add((String) src.get("target")));
        for (Diary.Entity e : d.day(start, end))
            if (!known.contains(e.id) && e.c > through && !Set.of("savedReport", "settings", "boundary", "file", "reportClarification").contains(e.kind)) changed++;
        out.put("state", changed > 0 || newer ? "changed" : "current");
        out.put("changed", newer ? "previous" : changed > 0 ? "entries" : null);
        return out;
    }

    // ------------------------------------------------------------ feedback

    Map<String, Object> feedback(Accounts.Install me, Diary d, Map<String, Object> b) {
        if (!"aiFeedback".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "feedbackId"), reason = U.str(b, "reason");
        String comment = b.get("comment") == null ? "" : U.str(b, "comment");
        if (!me.user.equals(U.str(b, "owner"))) throw new Fault(403, "forbidden");
        if (!Set.of("dangerous", "offensive", "other").contains(reason) || comment.length() > 1000) throw new Fault(400, "invalid");
        Map<String, Object> prior = feedback.get(id);
        if (prior != null) return Json.map("feedbackId", id, "state", "received", "receivedAt", prior.get("receivedAt"));
        Map<String, Object> msg = U.obj(b, "message");
        Diary.Entity e = d.entities.get(U.id(msg, "id"));
        if (e == null || e.deleted || !e.kind.equals("message") || !"ASSISTANT".equals(e.body.get("author"))) throw new Fault(404, "message_missing");
        byte[] text = String.valueOf(e.body.get("text")).getBytes(StandardCharsets.UTF_8);
        if (U.int64(msg, "rev") != e.rev) throw new Fault(409, "message_changed");
        if (!U.sha(text).equals(U.str(msg, "sha256")) || U.int64(msg, "bytes") != text.length) throw new Fault(409, "message_mismatch");
        Map<String, Object> stored = Json.copy(b);
        stored.put("receivedAt", U.now());
        feedback.put(id, stored);
        return Json.map("feedbackId", id, "state", "received", "receivedAt", stored.get("receivedAt"));
    }
}
