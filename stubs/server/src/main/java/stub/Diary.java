// Stand-in for the app's own server (stubs/server): one account's diary as the server keeps it.
// Entities and metric records carry a revision and a feed position (commit c, item i); writers
// push operations (idempotent per writer, seq and opId; a stale baseRev is a conflict), replicas
// read byte-stable snapshot pages and pull the feed after a cursor; files and app icons are served.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Diary {
    static final Set<String> KINDS = Set.of("note", "comment", "file", "override", "coreAuthor", "boundary",
        "settings", "session", "profile", "goal", "dayReview", "message", "reportClarification", "memoryNote",
        "memoryLinks", "memoryRevision", "memoryReceipt", "sleep", "exercise", "meal", "calendar", "mindfulness",
        "plannedExercise", "medicalDocument", "savedReport");
    /** Kinds a diary counts as the user's own content (an account holding one is "occupied"). */
    static final Set<String> AUTHORED = Set.of("note", "comment", "file", "override", "coreAuthor", "profile",
        "goal", "dayReview", "message", "memoryNote", "medicalDocument", "savedReport", "reportClarification", "meal");
    /** Kinds whose large bodies the phone takes as state files. */
    static final Set<String> FILED = Set.of("sleep", "exercise", "meal", "calendar", "mindfulness", "plannedExercise", "profile",
        "goal", "settings", "dayReview", "message", "memoryNote", "memoryLinks", "memoryRevision", "memoryReceipt", "savedReport",
        "medicalDocument");
    static final int PAGE_ITEMS = 256, PAGE_META = 32, PAGE_POINTS = 2048, PAGE_BYTES = 1_500_000, EXTERNAL = 262_144;

    static final class Entity {
        String id, kind;
        long rev, c;
        int i;
        boolean deleted, hidden;
        Map<String, Object> hiddenAt, body;
    }

    static final class Metric {
        String id;
        long rev, c;
        int i;
        boolean deleted, hidden;
        Map<String, Object> meta, record;
    }

    static final class Blob {
        String id, sha, mediaType;
        long bytes;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean sealed;
    }

    static final class Writer {
        String id, user, device;
        boolean retired;
        long consumed, acked;
        final Map<Long, Map<String, Object>> results = new HashMap<>();
    }

    static final class Snap {
        String id, purpose, capturedAt, manifestSha;
        long h, versions, fileVersions;
        List<byte[]> pages = new ArrayList<>();
        List<Object> hashes = new ArrayList<>();
        Map<String, Object> status;
        boolean released;
    }

    final String user;
    long head, generation;
    final Map<String, Entity> entities = new LinkedHashMap<>();
    final Map<String, Metric> metrics = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, Snap> snaps = new HashMap<>();
    private boolean open;
    private int next;

    Diary(String user) { this.user = user; }

    /** The next feed position; a commit holds at most 255 items so (c, 255) always ends it. */
    long[] pos() {
        if (!open || next >= 255) { head++; open = true; next = 0; }
        return new long[] {head, next++};
    }

    void close() { open = false; }

    Entity write(String id, String kind, Map<String, Object> body, boolean deleted) {
        Entity e = entities.computeIfAbsent(id, k -> new Entity());
        e.id = id; e.kind = kind;
        e.rev++;
        e.deleted = deleted;
        if (body != null) e.body = Json.copy(body);
        long[] p = pos();
        e.c = p[0]; e.i = (int) p[1];
        return e;
    }

    Metric writeMetric(String id, Map<String, Object> meta, Map<String, Object> record, boolean deleted, long rev) {
        Metric m = metrics.computeIfAbsent(id, k -> new Metric());
        m.id = id; m.rev = rev < 0 ? m.rev + 1 : rev; m.deleted = deleted;
        if (meta != null) m.meta = Json.copy(meta);
        if (record != null) {
            Map<String, Object> r = Json.copy(record);
            for (String k : new String[] {"id", "rev", "at", "deleted", "hidden", "meta", "baseRev", "action"}) r.remove(k);
            m.record = r;
        }
        long[] p = pos();
        m.c = p[0]; m.i = (int) p[1];
        return m;
    }

    long activeCount() {
        return entities.values().stream().filter(e -> !e.deleted).count() + metrics.values().stream().filter(m -> !m.deleted).count();
    }

    boolean empty() { return activeCount() == 0; }

    /** Non-deleted counts by kind (JSON numbers) as a replica counts them (metric records are kind "metric"). */
    Map<String, Object> byKind() {
        Map<String, Long> counts = new TreeMap<>();
        for (Entity e : entities.values())
            if (!e.deleted && !e.kind.equals("memoryRevision") && !e.kind.equals("memoryReceipt")) counts.merge(e.kind, 1L, Long::sum);
        for (Metric m : metrics.values()) if (!m.deleted) counts.merge("metric", 1L, Long::sum);
        Map<String, Object> out = new LinkedHashMap<>();
        counts.forEach(out::put);
        return out;
    }

    long files() { return entities.values().stream().filter(e -> e.kind.equals("file")).count(); }

    // ---------------------------------------------------------------- push

    /** Applies one operation for writer w and returns its result (without seq/opId). Refusals throw before any change. */
    Map<String, Object> apply(Map<String, Object> op) {
        try {
            if (op.containsKey("metricBatch")) return batch(op);
            if (op.containsKey("memory")) return memory(U.obj(op, "memory"));
            if (op.containsKey("manual")) return manual(U.obj(op, "manual"));
            String id = U.id(op, "id");
            long base = U.int64(op, "baseRev");
            String action = action(op);
            Map<String, Object> body = op.containsKey("body") ? inline(U.obj(op, "body")) : null;
            return entity(id, base, action, body);
        } finally {
            close();
        }
    }

    private static String action(Map<String, Object> op) {
        String a = U.str(op, "action");
        if (!Set.of("put", "delete", "restore").contains(a)) throw new Fault(400, "invalid");
        return a;
    }

    private Map<String, Object> entity(String id, long base, String action, Map<String, Object> body) {
        if (body == null && !action.equals("delete")) throw new Fault(400, "invalid");
        String kind = body != null ? check(body) : null;
        Entity cur = entities.get(id);
        if (kind != null && cur != null && !cur.kind.equals(kind)) throw new Fault(400, "invalid");
        long rev = cur == null ? 0 : cur.rev;
        if (base != rev) return Json.map("status", "conflict", "id", id, "rev", Long.toString(rev));
        boolean delete = action.equals("delete");
        if (cur == null && delete) return Json.map("status", "noop", "id", id, "rev", "0");
        if (cur != null && cur.deleted == delete && (body == null || Json.write(body).equals(Json.write(cur.body))))
            return Json.map("status", "noop", "id", id, "rev", Long.toString(rev));
        Entity e = write(id, kind != null ? kind : cur.kind, body, delete);
        return Json.map("status", "applied", "id", id, "rev", Long.toString(e.rev));
    }

    /** Checks an inline entity body and returns its kind. */
    static String check(Map<String, Object> b) {
        String kind = U.str(b, "type");
        if (!KINDS.contains(kind)) throw new Fault(400, "invalid");
        if (Json.bytes(b).length > 4 * 1024 * 1024) throw new Fault(413, "body_limit");
        switch (kind) {
            case "note": U.str(b, "day"); U.obj(b, "at"); U.str(b, "zone"); U.list(b, "photos"); break;
            case "comment": U.id(b, "parent"); break;
            case "override": U.id(b, "target"); break;
            case "file": if (!U.isHex64(b.get("sha"))) throw new Fault(400, "invalid"); U.int64(b, "bytes"); U.str(b, "mediaType"); U.id(b, "storageKey"); break;
            case "message":
                U.str(b, "day"); U.int64(b, "createdAt"); U.int64(b, "order");
                if (!Set.of("USER", "ASSISTANT").contains(U.str(b, "author")) || !Set.of("CHAT", "DAY_REVIEW").contains(U.str(b, "purpose")))
                    throw new Fault(400, "invalid");
                break;
            default:
        }
        return kind;
    }

    /** The inline body of {inline:{…}} or of an uploaded file {file, sha, bytes}. */
    Map<String, Object> inline(Map<String, Object> ref) {
        if (ref.containsKey("inline")) return U.obj(ref, "inline");
        Blob b = blobs.get(U.id(ref, "file"));
        if (b == null || !b.sealed || !b.sha.equals(U.str(ref, "sha")) || b.bytes != U.int64(ref, "bytes"))
            throw new Fault(409, "file_missing");
        return Json.object(b.data.toByteArray());
    }

    private Map<String, Object> batch(Map<String, Object> op) {
        Map<String, Object> ref = U.obj(op, "metricBatch");
        Map<String, Object> packet = ref.containsKey("file") ? inline(ref) : ref;
        List<Map<String, Object>> meta = U.objects(packet, "meta");
        List<Map<String, Object>> records = U.objects(packet, "records");
        if (records.isEmpty() || meta.size() > PAGE_META) throw new Fault(400, "invalid");
        for (Map<String, Object> r : records) checkRecord(r, meta.size());
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : records) {
            Map<String, Object> item = metric(r, meta.get((int) U.num(r, "meta")));
            items.add(item);
        }
        Map<String, Object> first = U.obj(items.get(0));
        return Json.map("status", "batch", "id", first.get("id"), "rev", first.get("rev"), "items", items);
    }

    private static void checkRecord(Map<String, Object> r, int metas) {
        U.id(r, "id");
        U.int64(r, "baseRev");
        action(r);
        long m = U.num(r, "meta");
        if (m < 0 || m >= metas || !(r.get("single") instanceof Map || r.get("points") instanceof List)) throw new Fault(400, "invalid");
        U.obj(r, "start");
    }

    private Map<String, Object> metric(Map<String, Object> r, Map<String, Object> meta) {
        String id = U.id(r, "id");
        long base = U.int64(r, "baseRev");
        boolean delete = action(r).equals("delete");
        Metric cur = metrics.get(id);
        long rev = cur == null ? 0 : cur.rev;
        if (base != rev) return Json.map("id", id, "status", "conflict", "rev", Long.toString(rev));
        Map<String, Object> clean = Json.copy(r);
        for (String k : new String[] {"id", "meta", "baseRev", "action"}) clean.remove(k);
        if (cur != null && cur.deleted == delete && Json.write(clean).equals(Json.write(cur.record)) && Json.write(meta).equals(Json.write(cur.meta)))
            return Json.map("id", id, "status", "noop", "rev", Long.toString(rev));
        if (cur == null && delete) return Json.map("id", id, "status", "noop", "rev", "0");
        Metric m = writeMetric(id, meta, r, delete, -1);
        return Json.map("id", id, "status", "applied", "rev", Long.toString(m.rev));
    }

    private Map<String, Object> memory(Map<String, Object> m) {
        String id = U.id(m, "id"), links = U.id(m, "linksId");
        long base = U.int64(m, "baseRev"), linksBase = U.int64(m, "linksBaseRev");
        String action = action(m);
        Map<String, Object> body = inline(U.obj(m, "body")), linkBody = inline(U.obj(m, "links"));
        if (!"memoryNote".equals(check(body)) || !"memoryLinks".equals(check(linkBody))) throw new Fault(400, "invalid");
        Entity note = entities.get(id), set = entities.get(links);
        if (!action.equals("put") && note == null) throw new Fault(409, "memory_missing");
        long rev = note == null ? 0 : note.rev, linksRev = set == null ? 0 : set.rev;
        if (base != rev || linksBase != linksRev)
            return Json.map("status", "conflict", "id", id, "rev", Long.toString(rev), "linksRev", Long.toString(linksRev));
        boolean delete = action.equals("delete");
        Entity a = write(id, "memoryNote", body, delete), b = write(links, "memoryLinks", linkBody, delete);
        return Json.map("status", "applied", "id", id, "rev", Long.toString(a.rev), "linksRev", Long.toString(b.rev));
    }

    private Map<String, Object> manual(Map<String, Object> m) {
        Map<String, Object> meta = U.obj(m, "meta"), record = Json.copy(U.obj(m, "record"));
        U.int64(m, "profileBaseRev");
        record.put("meta", 0L);
        checkRecord(record, 1);
        Map<String, Object> r = metric(record, meta);
        Entity profile = entities.get(U.opt(m, "profileId"));
        r.put("profileRev", Long.toString(profile == null ? 0 : profile.rev));
        r.remove("items");
        return r;
    }

    // ---------------------------------------------------------------- reads

    static final Map<String, Integer> RANK = Map.ofEntries(Map.entry("settings", 0), Map.entry("boundary", 0),
        Map.entry("profile", 0), Map.entry("file", 1), Map.entry("message", 3), Map.entry("memoryLinks", 3),
        Map.entry("memoryRevision", 3), Map.entry("memoryReceipt", 4), Map.entry("savedReport", 4),
        Map.entry("comment", 5), Map.entry("override", 5), Map.entry("reportClarification", 5));

    Map<String, Object> state(Entity e) {
        Map<String, Object> s = Json.map("id", e.id, "rev", Long.toString(e.rev), "at", at(e.c, e.i),
            "deleted", e.deleted, "hidden", e.hidden, "hiddenAt", e.hiddenAt, "body", Json.map("inline", e.body));
        byte[] body = Json.bytes(e.body);
        if (body.length > EXTERNAL && FILED.contains(e.kind)) s.put("body", external(body, "application/vnd.ralrevel.core-event+json"));
        return s;
    }

    /** A metric record; meta is left for the page to index. */
    Map<String, Object> record(Metric m) {
        Map<String, Object> r = Json.copy(m.record);
        r.put("id", m.id);
        r.put("rev", Long.toString(m.rev));
        r.put("at", at(m.c, m.i));
        r.put("deleted", m.deleted);
        r.put("hidden", m.hidden);
        return r;
    }

    static Map<String, Object> at(long c, int i) { return Json.map("c", Long.toString(c), "i", (long) i); }

    private Map<String, Object> external(byte[] content, String media) {
        String sha = U.sha(content), id = U.contentId(sha);
        Blob b = blobs.computeIfAbsent(id, k -> new Blob());
        if (!b.sealed) {
            b.id = id; b.sha = sha; b.bytes = content.length; b.mediaType = media; b.sealed = true;
            b.data.writeBytes(content);
        }
        return Json.map("file", id, "sha", sha, "bytes", Long.toString(content.length));
    }

    /** Page (or pull) accumulator with the client's limits: items, meta entries, points and bytes. */
    final class Page {
        final List<Object> states = new ArrayList<>(), records = new ArrayList<>(), meta = new ArrayList<>();
        final Map<String, Integer> metaIndex = new HashMap<>();
        int points, bytes, items;
        final int limit;

        Page(int limit) { this.limit = limit; }

        boolean add(Object item, boolean force) {
            Map<String, Object> v;
            int pts = 0;
            String metaKey = null;
            if (item instanceof Metric) {
                Metric m = (Metric) item;
                v = record(m);
                Object points = m.record.get("points");
                pts = points instanceof List ? ((List<?>) points).size() : 1;
                metaKey = Json.write(m.meta);
                byte[] whole = Json.bytes(v);
                if (whole.length > EXTERNAL) {
                    Map<String, Object> inner = Json.copy(v);
                    inner.put("meta", 0L);
                    v = Json.map("id", m.id, "rev", Long.toString(m.rev), "at", at(m.c, m.i), "deleted", m.deleted, "hidden", m.hidden);
                    v.putAll(external(Json.bytes(Json.map("meta", List.of(m.meta), "records", List.of(inner))), "application/vnd.ralrevel.metric-packet+json"));
                    metaKey = null;
                    pts = 1;
                }
            } else v = state((Entity) item);
            int size = Json.bytes(v).length + 8;
            boolean newMeta = metaKey != null && !metaIndex.containsKey(metaKey);
            if (!force && items > 0 && (items + 1 > limit || states.size() >= PAGE_ITEMS || records.size() >= PAGE_ITEMS
                || meta.size() + (newMeta ? 1 : 0) > PAGE_META || points + pts > PAGE_POINTS || bytes + size > PAGE_BYTES)) return false;
            if (metaKey != null) {
                Integer index = metaIndex.get(metaKey);
                if (index == null) { index = meta.size(); metaIndex.put(metaKey, index); meta.add(Json.copy(((Metric) item).meta)); }
                v.put("meta", (long) (int) index);
            }
            if (item instanceof Metric) records.add(v); else states.add(v);
            points += pts;
            bytes += size;
            items++;
            return true;
        }

        Map<String, Object> metricsMap() { return Json.map("meta", meta, "records", records); }
    }

    private static final Comparator<Object> FEED = Comparator.comparingLong((Object o) -> o instanceof Entity ? ((Entity) o).c : ((Metric) o).c)
        .thenComparingInt(o -> o instanceof Entity ? ((Entity) o).i : ((Metric) o).i);

    /** Materialises a snapshot's pages now, so their bytes and hashes stay stable. */
    Snap snapshot(String id, String purpose) {
        Snap s = new Snap();
        s.id = id; s.purpose = purpose; s.h = head; s.capturedAt = U.now();
        List<Object> items = new ArrayList<>(metrics.values());
        items.sort(FEED);
        List<Entity> states = new ArrayList<>(entities.values());
        states.sort(Comparator.comparingInt((Entity e) -> RANK.getOrDefault(e.kind, 2)).thenComparing(FEED));
        items.addAll(states);
        List<Page> pages = new ArrayList<>();
        Page page = null;
        for (Object item : items) {
            if (page == null || !page.add(item, false)) { page = new Page(Integer.MAX_VALUE); pages.add(page); page.add(item, true); }
        }
        for (int n = 0; n < pages.size(); n++) {
            Page p = pages.get(n);
            byte[] bytes = Json.bytes(Json.map("kind", "snapshotPage", "id", id, "h", Long.toString(s.h), "page", (long) n,
                "nextPage", n + 1 < pages.size() ? (Object) (long) (n + 1) : null, "states", p.states, "metrics", p.metricsMap()));
            s.pages.add(bytes);
            s.hashes.add(U.sha(bytes));
            s.versions += p.states.size() + p.records.size();
        }
        s.fileVersions = entities.values().stream().filter(e -> e.kind.equals("file")).count();
        s.manifestSha = U.sha(Json.write(s.hashes));
        s.status = purpose.equals("export")
            ? Json.map("status", "ready", "purpose", "export", "id", id, "h", Long.toString(s.h), "capturedAt", s.capturedAt,
                "manifestSha", s.manifestSha, "pages", (long) s.pages.size())
            : Json.map("status", "ready", "id", id, "h", Long.toString(s.h), "pages", (long) s.pages.size(),
                "manifestSha", s.manifestSha, "context", context());
        snaps.put(id, s);
        return s;
    }

    /** The day context a replica starts from: defaults overlaid by the diary's settings entity. */
    Map<String, Object> context() {
        Map<String, Object> c = Json.map("zone", "UTC", "sourceMode", "unknown", "sources", new ArrayList<>(), "dayRule", 1L,
            "rolloverHour", 6L, "appThresholdSeconds", 180L);
        for (Entity e : entities.values()) {
            if (!e.kind.equals("settings") || e.deleted) continue;
            Map<String, Object> b = e.body;
            String[][] fields = {{"zone", "zone"}, {"rollover", "rolloverHour"}, {"threshold", "appThresholdSeconds"},
                {"rule", "dayRule"}, {"sourceMode", "sourceMode"}, {"sources", "sources"}};
            for (String[] f : fields) if (b.get(f[0]) != null) c.put(f[1], b.get(f[0]));
        }
        return c;
    }

    Map<String, Object> pull(Map<String, Object> req) {
        Map<String, Object> after = U.obj(req, "after");
        long ac = U.int64(after, "c"), ai = U.num(after, "i");
        Object t = req.get("through");
        long through = t == null ? head : U.int64(req, "through");
        if (through > head || through < ac) throw new Fault(400, "invalid");
        long limit = req.get("limit") instanceof Long ? Math.max(1, Math.min(256, (Long) req.get("limit"))) : 256;
        List<Object> items = new ArrayList<>();
        for (Entity e : entities.values()) if (after(e.c, e.i, ac, ai) && e.c <= through) items.add(e);
        for (Metric m : metrics.values()) if (after(m.c, m.i, ac, ai) && m.c <= through) items.add(m);
        items.sort(FEED);
        Page page = new Page((int) limit);
        List<Object> changes = new ArrayList<>();
        long nc = through, ni = 255;
        boolean done = true;
        for (Object item : items) {
            int before = page.states.size();
            if (!page.add(item, false)) {
                done = false;
                break;
            }
            if (item instanceof Entity) {
                Map<String, Object> st = U.obj(page.states.get(before));
                changes.add(Json.map("at", st.get("at"), "state", st));
            }
            nc = item instanceof Entity ? ((Entity) item).c : ((Metric) item).c;
            ni = item instanceof Entity ? ((Entity) item).i : ((Metric) item).i;
        }
        if (done) { nc = through; ni = 255; }
        return Json.map("through", Long.toString(through), "next", at(nc, (int) ni), "done", done, "changes", changes,
            "metrics", page.metricsMap());
    }

    private static boolean after(long c, int i, long ac, long ai) { return c > ac || (c == ac && i > ai); }

    /** Notes that carry an end, in id order, 512 a page. */
    Map<String, Object> noteEnds(String after) {
        TreeMap<String, Entity> notes = new TreeMap<>();
        for (Entity e : entities.values())
            if (e.kind.equals("note") && !e.deleted && e.body.get("end") instanceof Map && (after == null || e.id.compareTo(after) > 0)) notes.put(e.id, e);
        if (after == null && notes.isEmpty()) throw new Fault(404, "not_found");
        List<Object> items = new ArrayList<>();
        String last = null;
        for (Entity e : notes.values()) {
            if (items.size() == 512) break;
            items.add(Json.map("id", e.id, "rev", Long.toString(e.rev), "end", e.body.get("end")));
            last = e.id;
        }
        return Json.map("kind", "noteEnds", "items", items, "next", notes.size() > 512 ? last : null);
    }

    // ---------------------------------------------------------------- files

    Map<String, Object> fileStart(Map<String, Object> req) {
        String id = U.id(req, "id"), sha = U.str(req, "sha");
        long bytes = U.int64(req, "bytes");
        if (!U.isHex64(sha) || bytes < 0) throw new Fault(400, "invalid");
        if (bytes > 256L * 1024 * 1024) throw new Fault(413, "file_limit");
        Blob b = blobs.get(id);
        if (b != null && (!b.sha.equals(sha) || b.bytes != bytes)) throw new Fault(409, "file_conflict");
        if (b == null) {
            b = new Blob();
            b.id = id; b.sha = sha; b.bytes = bytes; b.mediaType = U.str(req, "mediaType");
            blobs.put(id, b);
        }
        return Json.map("verified", b.sealed, "received", Long.toString(b.sealed ? b.bytes : b.data.size()));
    }

    Map<String, Object> fileChunk(String id, long offset, byte[] chunk) {
        Blob b = blobs.get(id);
        if (b == null) throw new Fault(404, "file_missing");
        if (b.sealed) throw new Fault(409, "file_sealed");
        if (offset != b.data.size()) throw new Fault(409, "offset");
        if (offset + chunk.length > b.bytes || chunk.length > 1024 * 1024) throw new Fault(413, "file_limit");
        b.data.writeBytes(chunk);
        return Json.map("received", Long.toString(b.data.size()));
    }

    Map<String, Object> fileSeal(String id) {
        Blob b = blobs.get(id);
        if (b == null) throw new Fault(404, "file_missing");
        if (!b.sealed) {
            if (b.data.size() != b.bytes || !U.sha(b.data.toByteArray()).equals(b.sha)) {
                b.data.reset();
                throw new Fault(409, "file_mismatch");
            }
            b.sealed = true;
        }
        return Json.map("verified", true);
    }

    Blob sealed(String id) {
        Blob b = blobs.get(id);
        if (b == null || !b.sealed) throw new Fault(404, "file_missing");
        return b;
    }

    // ---------------------------------------------------------------- app icons

    /** The apps named by usage sessions, with an icon drawn from each name's hash. */
    Map<String, byte[]> icons() {
        Map<String, byte[]> out = new TreeMap<>();
        for (Entity e : entities.values()) {
            if (!e.kind.equals("session") || e.deleted || !(e.body.get("apps") instanceof List)) continue;
            for (Object a : (List<?>) e.body.get("apps")) {
                String app = U.opt(U.obj(a), "app");
                if (app != null) out.computeIfAbsent(U.sha(app), k -> icon(k));
            }
        }
        return out;
    }

    /** A 40x40 PNG: a mirrored 5x5 pattern in a colour, both taken from the key. */
    static byte[] icon(String key) {
        int size = 40, cell = 8;
        int colour = Integer.parseInt(key.substring(0, 6), 16) | 0x202020;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            raw[y * (size * 3 + 1)] = 0;
            for (int x = 0; x < size; x++) {
                int cx = x / cell, cy = y / cell, col = Math.min(cx, 4 - cx);
                boolean on = ((Character.digit(key.charAt(6 + cy * 3 + col), 16)) & 1) == 1;
                int rgb = on ? colour : 0xf4f4f4, o = y * (size * 3 + 1) + 1 + x * 3;
                raw[o] = (byte) (rgb >> 16); raw[o + 1] = (byte) (rgb >> 8); raw[o + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.writeBytes(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.writeBytes(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    // ---------------------------------------------------------------- import

    /**
     * Adds states and metric records from an archive (or another diary). A record keeps its
     * revision unless the diary already holds that id, when it moves one past the held one.
     */
    void load(List<Map<String, Object>> states, List<Map<String, Object>> records, List<Map<String, Object>> meta) {
        for (Map<String, Object> r : records) {
            Map<String, Object> m = meta == null ? U.obj(r, "meta") : meta.get((int) U.num(r, "meta"));
            Metric x = writeMetric(U.id(r, "id"), m, r, U.bool(r, "deleted"), -1);
            x.rev = Math.max(x.rev, U.int64(r, "rev")); x.hidden = U.bool(r, "hidden");
        }
        for (Map<String, Object> s : states) {
            Map<String, Object> body = U.obj(U.obj(s, "body"), "inline");
            Entity e = write(U.id(s, "id"), check(body), body, U.bool(s, "deleted"));
            e.rev = Math.max(e.rev, U.int64(s, "rev")); e.hidden = U.bool(s, "hidden"); e.hiddenAt = U.obj(s.get("hiddenAt"));
        }
        close();
    }

    /** Days (yyyy-mm-dd) of the non-deleted entities, for the stand-in models. */
    List<Entity> day(String from, String to) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            String d = U.dayOf(e.body);
            if (!e.deleted && d != null && d.compareTo(from) >= 0 && d.compareTo(to) <= 0) out.add(e);
        }
        out.sort(FEED);
        return out;
    }
}
