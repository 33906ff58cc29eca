// Stand-in for the app's own server (stubs/server): restoring an empty diary from a backup archive
// and replacing a diary with one. The archive is uploaded in chunks (X-Chunk-Sha256), validated
// against its own server manifest (page hashes, external bodies, files), prepared (a plan the phone
// confirms) and committed into the diary the server holds.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Archives {
    static final long LIMIT = 256L * 1024 * 1024;
    static final int CHUNK = 1024 * 1024;
    static final Set<String> OPEN = Set.of("uploading", "uploaded", "validated", "prepared");

    static final class Job {
        boolean replace;
        String id, user, install, device, sha, status = "uploading", error, writer, newWriter, planSha;
        long bytes, baseHead;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<String, Object> backup, coverage, summary, result;
        Content content;
    }

    /** An archive's diary: states and metric records (meta inlined), and file bodies by storage key. */
    static final class Content {
        final List<Map<String, Object>> states = new ArrayList<>(), records = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> media = new HashMap<>();
        String capturedAt;
    }

    final Server s;
    final Map<String, Job> jobs = new LinkedHashMap<>();

    Archives(Server s) { this.s = s; }

    private static String prefix(boolean replace) { return replace ? "replacement" : "restore"; }

    Map<String, Object> base(Diary d) {
        List<Object> busy = new ArrayList<>(), list = new ArrayList<>();
        for (Job j : jobs.values()) {
            if (!j.user.equals(d.user) || !j.replace) continue;
            list.add(Json.map("id", j.id, "status", j.status));
            if (OPEN.contains(j.status)) busy.add(j.id);
        }
        Map<String, Object> kinds = d.byKind();
        long active = kinds.values().stream().mapToLong(v -> (Long) v).sum();
        return Json.map("kind", "replacementBase", "head", Long.toString(d.head), "generation", Long.toString(d.generation),
            "empty", d.empty(), "active", Json.map("entities", active, "byKind", kinds), "busy", busy, "jobs", list);
    }

    Object start(Accounts.Install me, Diary d, Map<String, Object> b, boolean replace) {
        if (!(prefix(replace) + "Start").equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "id"), sha = U.str(b, "sha256");
        long bytes = U.int64(b, "bytes");
        if (!U.isHex64(sha) || bytes < 1) throw new Fault(400, "invalid");
        Job j = jobs.get(id);
        if (j != null) {
            if (!j.user.equals(me.user) || j.replace != replace || j.bytes != bytes || !j.sha.equals(sha)) throw new Fault(409, prefix(replace) + "_conflict");
            if (j.status.equals("cancelled")) throw new Fault(409, prefix(replace) + "_cancelled");
            return view(j);
        }
        if (bytes > LIMIT) throw new Fault(413, "archive_limit");
        for (Job other : jobs.values())
            if (other.user.equals(me.user) && other.replace == replace && OPEN.contains(other.status))
                throw new Fault(409, replace ? "replacement_busy" : "restore_limit");
        j = new Job();
        j.replace = replace; j.id = id; j.user = me.user; j.install = me.id; j.device = me.device; j.bytes = bytes; j.sha = sha;
        if (replace) {
            j.baseHead = U.int64(U.obj(b, "base"), "head"); j.backup = U.obj(b, "backup"); j.writer = U.id(b, "writer");
            j.newWriter = U.id(b, "newWriter"); j.coverage = U.obj(b, "coverageStart");
            Diary.Snap backup = d.snaps.get(U.str(j.backup, "snapshot"));
            if (d.empty()) throw new Fault(409, "target_empty");
            if (j.baseHead != d.head) throw new Fault(409, "base_changed");
            if (backup == null || !backup.purpose.equals("export") || !backup.manifestSha.equals(U.str(j.backup, "manifestSha")))
                throw new Fault(409, "backup_mismatch");
            if (!j.writer.equals(me.writer) || s.acc.writers.containsKey(j.newWriter)) throw new Fault(409, "replacement_conflict");
        } else if (!d.empty()) throw new Fault(409, "target_not_empty");
        jobs.put(id, j);
        return view(j);
    }

    Job job(Accounts.Install me, String id, boolean replace) {
        Job j = jobs.get(id);
        if (j == null || j.replace != replace || !j.user.equals(me.user)) throw new Fault(404, prefix(replace) + "_missing");
        return j;
    }

    Map<String, Object> view(Job j) {
        long received = j.status.equals("uploading") ? j.data.size() : j.bytes;
        Map<String, Object> m = Json.map("kind", prefix(j.replace) + "Job", "id", j.id, "status", j.status);
        if (j.replace) m.put("installation", j.install);
        m.put("bytes", Long.toString(j.bytes));
        m.put("sha256", j.sha);
        m.put("received", Long.toString(received));
        m.put("chunkBytes", (long) CHUNK);
        if (j.replace) {
            m.put("base", Json.map("head", Long.toString(j.baseHead)));
            m.put("backup", j.backup);
            m.put("writer", j.writer);
            m.put("newWriter", j.newWriter);
            m.put("coverageStart", j.coverage);
        }
        if (j.error != null) m.put("error", j.error);
        if (j.summary != null) m.put("summary", j.summary);
        if (j.result != null) m.put("result", j.result);
        return m;
    }

    Map<String, Object> chunk(Accounts.Install me, String id, boolean replace, long offset, byte[] body, String sha) {
        Job j = job(me, id, replace);
        String p = prefix(replace);
        if (j.status.equals("cancelled")) throw new Fault(409, p + "_cancelled");
        if (!j.status.equals("uploading")) throw new Fault(409, p + "_state");
        if (sha == null || !sha.equals(U.sha(body))) throw new Fault(400, "chunk_sha");
        if (offset < j.data.size() && offset + body.length <= j.data.size()) {
            byte[] held = java.util.Arrays.copyOfRange(j.data.toByteArray(), (int) offset, (int) offset + body.length);
            throw new Fault(409, java.util.Arrays.equals(held, body) ? "offset" : "chunk_replay");
        }
        if (offset != j.data.size()) throw new Fault(409, "offset");
        if (body.length > CHUNK || offset + body.length > j.bytes) throw new Fault(413, "chunk_limit");
        j.data.writeBytes(body);
        if (j.data.size() == j.bytes) {
            if (U.sha(j.data.toByteArray()).equals(j.sha)) j.status = "uploaded";
            else { j.status = "rejected"; j.error = "archive_sha"; }
        }
        return view(j);
    }

    Map<String, Object> cancel(Accounts.Install me, String id, boolean replace) {
        Job j = job(me, id, replace);
        if (j.status.equals("committed")) throw new Fault(409, prefix(replace) + "_committed");
        j.status = "cancelled"; j.content = null;
        return view(j);
    }

    Map<String, Object> step(Accounts.Install me, Diary d, String id, boolean replace, String name, Map<String, Object> b) {
        Job j = job(me, id, replace);
        String p = prefix(replace);
        if (j.status.equals("cancelled")) throw new Fault(409, p + "_cancelled");
        switch (name) {
            case "validate":
                if (j.status.equals("uploaded")) {
                    try {
                        j.content = read(j.data.toByteArray());
                        j.summary = Json.map("states", (long) j.content.states.size(), "records", (long) j.content.records.size(),
                            "files", (long) j.content.files.size(), "capturedAt", j.content.capturedAt);
                        j.status = "validated";
                    } catch (Fault f) {
                        j.status = "rejected"; j.error = f.code;
                    }
                } else if (!Set.of("validated", "prepared", "committed", "rejected").contains(j.status)) throw new Fault(409, p + "_state");
                return view(j);
            case "prepare":
                if (j.status.equals("validated")) {
                    if (replace) plan(j, d);
                    j.status = "prepared";
                } else if (!Set.of("prepared", "committed").contains(j.status)) throw new Fault(409, p + "_state");
                return view(j);
            case "commit":
                if (j.status.equals("committed")) return view(j);
                if (j.status.equals("validated")) throw new Fault(409, p + "_prepare_required");
                if (!j.status.equals("prepared")) throw new Fault(409, p + "_state");
                if (!(p + "Commit").equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
                if (replace) commitReplace(me, d, j, b); else commitRestore(d, j);
                return view(j);
            default: throw new Fault(404, "not_found");
        }
    }

    /** Reads an archive the app exported: server manifest, pages by their hashes, external bodies and files. */
    static Content read(byte[] zip) {
        Map<String, byte[]> entries = new HashMap<>();
        Path tmp = null;
        try {
            tmp = Files.createTempFile("stub-archive", ".zip");
            Files.write(tmp, zip);
            try (ZipFile z = new ZipFile(tmp.toFile())) {
                for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                    ZipEntry x = e.nextElement();
                    if (!x.isDirectory()) entries.put(x.getName(), z.getInputStream(x).readAllBytes());
                }
            }
        } catch (Exception e) {
            throw new Fault(422, "archive_invalid");
        } finally {
            try { if (tmp != null) Files.deleteIfExists(tmp); } catch (Exception ignored) { }
        }
        Content c = new Content();
        try {
            Map<String, Object> manifest = Json.object(need(entries, "server-manifest.json"));
            c.capturedAt = U.opt(U.obj(manifest, "descriptor"), "capturedAt");
            List<Object> hashes = U.list(manifest, "pageHashes");
            for (int n = 0; n < hashes.size(); n++) {
                byte[] raw = need(entries, String.format("pages/%06d.json", n));
                if (!U.sha(raw).equals(hashes.get(n))) throw new Fault(422, "page_hash");
                Map<String, Object> page = Json.object(raw);
                for (Map<String, Object> st : U.objects(page, "states")) {
                    Map<String, Object> body = U.obj(st, "body");
                    if (!body.containsKey("inline")) {
                        byte[] ext = need(entries, "external/entity/" + U.str(body, "file") + ".json");
                        if (!U.sha(ext).equals(U.str(body, "sha"))) throw new Fault(422, "external_integrity");
                        st.put("body", Json.map("inline", Json.object(ext)));
                    }
                    Map<String, Object> inline = U.obj(U.obj(st, "body"), "inline");
                    Diary.check(inline);
                    if ("file".equals(inline.get("type"))) {
                        byte[] f = need(entries, "files/" + U.id(st, "id"));
                        if (!U.sha(f).equals(inline.get("sha"))) throw new Fault(422, "file_integrity");
                        c.files.put(U.id(inline, "storageKey"), f);
                        c.media.put(U.str(inline, "storageKey"), U.str(inline, "mediaType"));
                    }
                    c.states.add(st);
                }
                Map<String, Object> metrics = U.obj(page, "metrics");
                List<Map<String, Object>> meta = U.objects(metrics, "meta");
                for (Map<String, Object> r : U.objects(metrics, "records")) {
                    if (r.containsKey("file")) {
                        byte[] ext = need(entries, "external/metric/" + U.str(r, "file") + ".json");
                        if (!U.sha(ext).equals(U.str(r, "sha"))) throw new Fault(422, "external_integrity");
                        Map<String, Object> packet = Json.object(ext);
                        Map<String, Object> rec = U.objects(packet, "records").get(0);
                        rec.put("meta", U.objects(packet, "meta").get((int) U.num(rec, "meta")));
                        c.records.add(rec);
                    } else {
                        r.put("meta", meta.get((int) U.num(r, "meta")));
                        c.records.add(r);
                    }
                }
            }
        } catch (Fault f) {
            throw f.status == 422 ? f : new Fault(422, "archive_invalid");
        } catch (RuntimeException e) {
            throw new Fault(422, "archive_invalid");
        }
        return c;
    }

    private static byte[] need(Map<String, byte[]> entries, String name) {
        byte[] b = entries.get(name);
        if (b == null) throw new Fault(422, "entry_missing");
        return b;
    }

    private static void files(Diary d, Content c) {
        c.files.forEach((key, data) -> {
            Diary.Blob b = new Diary.Blob();
            b.id = key; b.sha = U.sha(data); b.bytes = data.length; b.mediaType = c.media.get(key); b.sealed = true;
            b.data.writeBytes(data);
            d.blobs.put(key, b);
        });
    }

    private void commitRestore(Diary d, Job j) {
        if (!d.empty()) {
            j.status = "rejected"; j.error = "target_not_empty";
            return;
        }
        files(d, j.content);
        d.load(j.content.states, j.content.records, null);
        j.status = "committed";
        j.result = Json.map("archiveSha256", j.sha, "base", Json.map("head", "0"), "head", Long.toString(d.head));
        j.content = null;
    }

    /** The plan the phone shows before it confirms: what the diary holds after the replacement. */
    private void plan(Job j, Diary d) {
        Set<String> ids = ids(j.content);
        Map<String, Long> kinds = new TreeMap<>();
        long fileBytes = 0, retired = 0, size = 0;
        for (Map<String, Object> st : j.content.states) {
            Map<String, Object> body = U.obj(U.obj(st, "body"), "inline");
            String kind = U.str(body, "type");
            if (kind.equals("file")) fileBytes += U.int64(body, "bytes");
            if (!U.bool(st, "deleted") && !kind.equals("memoryRevision") && !kind.equals("memoryReceipt")) kinds.merge(kind, 1L, Long::sum);
            size += Json.bytes(st).length;
        }
        for (Map<String, Object> r : j.content.records) {
            if (!U.bool(r, "deleted")) kinds.merge("metric", 1L, Long::sum);
            size += Json.bytes(r).length;
        }
        for (Diary.Entity e : d.entities.values()) if (!ids.contains(e.id) && !e.deleted) retired++;
        for (Diary.Metric m : d.metrics.values()) if (!ids.contains(m.id) && !m.deleted) retired++;
        long active = kinds.values().stream().mapToLong(Long::longValue).sum();
        Map<String, Object> plan = Json.map("coverageStart", j.coverage, "base", Json.map("head", Long.toString(j.baseHead)),
            "archive", Json.map("capturedAt", j.content.capturedAt), "sourceHorizon", null,
            "effect", Json.map("settingsEpoch", Json.map("needed", false)), "preparations", Json.map("section", 0L, "coalesced", 0L));
        j.planSha = U.sha(Json.write(plan));
        plan.put("sha", j.planSha);
        j.summary = Json.map("plan", plan, "replica", Json.map("estimatedBytes", Long.toString(2 * size + 65536), "fileBytes", Long.toString(fileBytes)),
            "confirmation", Json.map("after", Json.map("active", active), "retired", retired));
    }

    private static Set<String> ids(Content c) {
        Set<String> ids = new HashSet<>();
        c.states.forEach(st -> ids.add(U.str(st, "id")));
        c.records.forEach(r -> ids.add(U.str(r, "id")));
        return ids;
    }

    private void commitReplace(Accounts.Install me, Diary d, Job j, Map<String, Object> b) {
        if (U.int64(U.obj(b, "base"), "head") != j.baseHead || j.baseHead != d.head) throw new Fault(409, "base_changed");
        if (!U.str(b, "planSha").equals(j.planSha)) throw new Fault(409, "replacement_conflict");
        if (!me.writer.equals(j.writer)) throw new Fault(409, "replacement_conflict");
        Set<String> ids = ids(j.content);
        for (Diary.Entity e : new ArrayList<>(d.entities.values())) if (!ids.contains(e.id) && !e.deleted) d.write(e.id, e.kind, null, true);
        for (Diary.Metric m : new ArrayList<>(d.metrics.values())) if (!ids.contains(m.id) && !m.deleted) d.writeMetric(m.id, null, null, true, -1);
        d.close();
        files(d, j.content);
        d.load(j.content.states, j.content.records, null);
        d.generation++;
        s.acc.writers.get(j.writer).retired = true;
        Diary.Writer w = s.acc.writer(me.user, me.device);
        s.acc.writers.remove(w.id);
        w.id = j.newWriter;
        s.acc.writers.put(w.id, w);
        me.writer = w.id;
        Map<String, Object> kinds = d.byKind();
        long active = kinds.values().stream().mapToLong(v -> (Long) v).sum();
        j.status = "committed";
        j.result = Json.map("archiveSha256", j.sha, "base", Json.map("head", Long.toString(j.baseHead)), "coverageStart", j.coverage,
            "newWriter", j.newWriter, "generation", Long.toString(d.generation), "head", Long.toString(d.head),
            "after", Json.map("byKind", kinds, "active", active, "files", d.files()));
        j.content = null;
    }
}
