// Stand-in for the app's own server (stubs/server): one HTTPS server that answers every host name
// the app dials (the names are pointed at 127.0.0.1 by a hosts file), with its state in memory.
// Start: java -jar target/stub-server.jar [--port 443] [--dir DIR] [--truststore FILE] [--hosts FILE]
// The key and certificate are made once per DIR with the JDK's keytool.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    /** Every host name the app's code dials. */
    public static final List<String> HOSTS = List.of("backend.notebook-sync.example", "api.service.example",
        "api.backend.example", "api.backup.example", "api.restore-host.example", "api.journal-app.example",
        "next-api.service.example");
    public static final String PASSWORD = "changeit";

    record Req(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        String header(String name) { return headers.get(name.toLowerCase()); }
        Map<String, Object> json() { return Json.object(body); }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    final Accounts acc = new Accounts(this);
    final Archives arc = new Archives(this);
    final Ai ai = new Ai(this);
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(Server::daemon);
    long accessSeconds = 3600, refreshSeconds = 30L * 24 * 3600, delayMs = 300;
    String clientId = "123456789012-stubsignin.apps.googleusercontent.com";
    Map<String, Object> seed;
    private HttpsServer http;
    private ExecutorService pool;

    // ------------------------------------------------------------ start

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Server s = start(o);
        System.out.println("stub server listening on " + o.getOrDefault("bind", "127.0.0.1") + ":" + s.port());
    }

    /**
     * Starts a server. Options: port (443), bind (127.0.0.1), dir (target/stub-server),
     * truststore (DIR/truststore.p12), hosts (DIR/hosts), seed (a seed file), access-seconds, delay-ms.
     */
    public static Server start(Map<String, String> o) throws Exception {
        Server s = new Server();
        Path dir = Path.of(o.getOrDefault("dir", "target/stub-server")).toAbsolutePath();
        Files.createDirectories(dir);
        Path trust = Path.of(o.getOrDefault("truststore", dir.resolve("truststore.p12").toString())).toAbsolutePath();
        Path hosts = Path.of(o.getOrDefault("hosts", dir.resolve("hosts").toString())).toAbsolutePath();
        s.accessSeconds = Long.parseLong(o.getOrDefault("access-seconds", "3600"));
        s.delayMs = Long.parseLong(o.getOrDefault("delay-ms", "300"));
        if (o.containsKey("seed")) s.seed = Json.object(Files.readAllBytes(Path.of(o.get("seed"))));
        Path keystore = certificate(dir, trust);
        Files.writeString(hosts, "127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.http = HttpsServer.create(new InetSocketAddress(o.getOrDefault("bind", "127.0.0.1"), Integer.parseInt(o.getOrDefault("port", "443"))), 64);
        s.http.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.pool = Executors.newCachedThreadPool(Server::daemon);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        timer.shutdownNow();
    }

    /** Makes DIR/server.p12 (key and certificate for every host) once, and the trust store beside it. */
    static Path certificate(Path dir, Path trust) throws Exception {
        Path keystore = dir.resolve("server.p12"), cert = dir.resolve("server.cer");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keystore)) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String h : HOSTS) san.append(",dns:").append(h);
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=stub server", "-ext", san.toString(), "-validity", "3650", "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            Files.deleteIfExists(trust);
        }
        if (!Files.exists(trust)) {
            run(keytool, "-exportcert", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            if (trust.getParent() != null) Files.createDirectories(trust.getParent());
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-keystore", trust.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        return keystore;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ------------------------------------------------------------ HTTP

    private void exchange(HttpExchange x) throws IOException {
        Reply reply;
        try {
            URI uri = x.getRequestURI();
            // "//v1/…" reaches the server as a network-path reference: its first segment parses as
            // the authority, so it is put back in front of the path.
            String path = (uri.getRawAuthority() != null && uri.getScheme() == null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
            path = path.replaceFirst("^/+", "/");
            Map<String, String> query = new LinkedHashMap<>();
            if (uri.getRawQuery() != null)
                for (String kv : uri.getRawQuery().split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
                }
            Map<String, String> headers = new LinkedHashMap<>();
            x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            byte[] body = x.getRequestBody().readNBytes(64 * 1024 * 1024);
            reply = handle(new Req(x.getRequestMethod(), path, query, headers, body));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, new Fault(500, "server_error").envelope());
        }
        // A Fault with status 0 is a lost request: the connection closes without an answer.
        if (reply.status() == 0) { x.close(); return; }
        x.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.headers() != null) reply.headers().forEach((k, v) -> x.getResponseHeaders().set(k, v));
        x.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) x.getResponseBody().write(reply.body());
        x.close();
    }

    /** Answers one request; every answer is a JSON object except file and icon bodies. */
    Reply handle(Req r) {
        synchronized (this) {
            try {
                Object out = route(r);
                return out instanceof Reply ? (Reply) out : json(200, out);
            } catch (Fault f) {
                return json(f.status, f.envelope());
            }
        }
    }

    static Reply json(int status, Object body) { return new Reply(status, "application/json", Json.bytes(body), null); }

    /** A stored body, whole or from "Range: bytes=N-" as a 206. */
    static Reply raw(byte[] data, String type, String range) {
        if (range != null && range.matches("bytes=\\d+-")) {
            long from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= data.length) throw new Fault(416, "range");
            byte[] part = java.util.Arrays.copyOfRange(data, (int) from, data.length);
            return new Reply(206, type, part, Map.of("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length));
        }
        return new Reply(200, type, data, null);
    }

    private static String[] m(String path, String pattern) {
        String[] a = path.split("/", -1), b = pattern.split("/", -1);
        if (a.length != b.length) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (b[i].equals("*")) out.add(a[i]);
            else if (!a[i].equals(b[i])) return null;
        }
        return out.toArray(new String[0]);
    }

    private Object route(Req r) {
        String p = r.path(), mp = r.method() + " " + p;
        if (p.startsWith("/stub/")) return admin(r);
        switch (mp) {
            case "POST /v1/auth/challenge": return acc.challenge(r.json());
            case "POST /v1/auth/session": return acc.session(r.json());
            case "POST /v1/auth/refresh": return acc.refresh(r.json());
            case "GET /v1/public/google-sign-in": return acc.googleAvailability();
            case "POST /v1/public/account-deletion/status": return acc.deletionStatus(r.json());
            default:
        }
        Accounts.Install me = acc.auth(r.header("authorization"));
        Diary d = acc.user(me).diary;
        String[] a;
        switch (mp) {
            case "GET /v1/devices": return acc.devices(me);
            case "POST /v1/devices/revoke": return acc.revoke(me, r.json());
            case "POST /v1/installation/pairing/inspect": return acc.inspect(me, r.json());
            case "POST /v1/installation/pairing/approve": return acc.approve(me, r.json());
            case "GET /v1/installation":
                return Json.map("kind", "installation", "installation", Json.map("installationId", me.id, "deviceId", me.device,
                    "kind", me.kind, "userId", me.user, "writer", me.writer));
            case "POST /v1/account/deletion/prepare": return acc.deletionPrepare(me, r.json());
            case "POST /v1/account/deletion": return acc.deletionConfirm(me, r.json());
            case "POST /v1/account/deletion/cancel": return acc.deletionCancel(me, r.json());
            case "POST /v1/account/google/challenge": return acc.googleChallenge(me, r.json());
            case "POST /v1/account/google/link": return acc.googleLink(me, r.json());
            case "GET /v1/account/identities": return acc.identities(me);
            case "POST /v1/account/return": return acc.returnPost(me, r.json());
            case "GET /diary/restore-target":
                return Json.map("kind", "restoreTarget", "empty", d.empty(), "head", Long.toString(d.head));
            case "POST /diary/push": return push(me, d, r.json());
            case "POST /diary/retire": return retire(me, r.json());
            case "POST /diary/snapshots": return snapshotStart(d, r.json());
            case "POST /diary/snapshot-page": {
                Map<String, Object> b = r.json();
                Diary.Snap s = snap(d, U.str(b, "id"), null);
                return new Reply(200, "application/json", page(s, U.num(b, "page")), null);
            }
            case "POST /diary/pull": return d.pull(r.json());
            case "GET /diary/note-ends": return d.noteEnds(r.query().get("after"));
            case "POST /files": return d.fileStart(r.json());
            case "GET /v1/app-icons": {
                List<Object> icons = new ArrayList<>();
                d.icons().forEach((k, png) -> icons.add(Json.map("key", k, "sha", U.sha(png))));
                return Json.map("icons", icons);
            }
            case "GET /diary/replacement-base": return arc.base(d);
            case "POST /diary/replacements": return arc.start(me, d, r.json(), true);
            case "POST /diary/restores": return arc.start(me, d, r.json(), false);
            case "POST /v1/assistant/requests": return ai.request(me, d, r.json());
            case "POST /v1/meals/estimates": return ai.meal(me, r.json());
            case "POST /v1/reports/jobs": return ai.story(me, d, r.json());
            case "POST /v1/ai/feedback": return ai.feedback(me, d, r.json());
            default:
        }
        if ((a = m(mp, "GET /diary/checkpoint/*")) != null) return checkpoint(me, a[0]);
        if ((a = m(p, "/v1/account/return/*")) != null && !r.method().equals("POST"))
            return acc.returnRead(me, a[0], r.method().equals("DELETE"));
        if ((a = m(p, "/diary/snapshots/*")) != null) {
            if (r.method().equals("DELETE")) return snapshotRelease(d, a[0], r.query().get("purpose"));
            return snap(d, a[0], null).status;
        }
        if ((a = m(mp, "GET /diary/snapshots/*/inventory")) != null) {
            Diary.Snap s = snap(d, a[0], "replica");
            return Json.map("id", s.id, "h", Long.toString(s.h), "pages", (long) s.pages.size(), "pageHashes", s.hashes,
                "manifestSha", s.manifestSha, "versions", Long.toString(s.versions), "fileVersions", Long.toString(s.fileVersions));
        }
        if ((a = m(mp, "GET /diary/snapshots/*/manifest")) != null) {
            Diary.Snap s = snap(d, a[0], "export");
            return Json.map("profile", "typed-parent-order-v1", "descriptor", s.status, "pageHashes", s.hashes, "preparations", List.of());
        }
        if ((a = m(mp, "GET /diary/snapshots/*/pages/*")) != null)
            return new Reply(200, "application/json", page(snap(d, a[0], "export"), parse(a[1])), null);
        if ((a = m(mp, "GET /diary/snapshots/*/files/*")) != null) {
            snap(d, a[0], "export");
            Diary.Entity f = d.entities.get(a[1]);
            if (f == null || !f.kind.equals("file")) throw new Fault(404, "file_missing");
            Diary.Blob b = d.sealed(U.str(f.body, "storageKey"));
            return raw(b.data.toByteArray(), b.mediaType, r.header("range"));
        }
        if (m(mp, "GET /diary/snapshots/*/preparations/*") != null || m(mp, "GET /diary/snapshots/*/preparations/*/parts/*") != null)
            throw new Fault(404, "preparation_missing");
        if ((a = m(mp, "PUT /files/*")) != null) return d.fileChunk(a[0], parse(r.query().get("offset")), r.body());
        if ((a = m(mp, "POST /files/*/seal")) != null) return d.fileSeal(a[0]);
        if ((a = m(mp, "GET /files/*/content")) != null || (a = m(mp, "GET /diary/state-files/*")) != null
            || (a = m(mp, "GET /diary/metric-state-files/*")) != null) {
            Diary.Blob b = d.sealed(a[0]);
            return raw(b.data.toByteArray(), b.mediaType, r.header("range"));
        }
        if ((a = m(mp, "GET /v1/app-icons/*")) != null) {
            byte[] png = d.icons().get(a[0]);
            if (png == null) throw new Fault(404, "icon_missing");
            return new Reply(200, "image/png", png, null);
        }
        for (String kind : new String[] {"replacements", "restores"}) {
            boolean replace = kind.equals("replacements");
            if ((a = m(p, "/diary/" + kind + "/*")) != null) {
                if (r.method().equals("DELETE")) return arc.cancel(me, a[0], replace);
                if (r.method().equals("GET")) return arc.view(arc.job(me, a[0], replace));
            }
            if ((a = m(mp, "PUT /diary/" + kind + "/*/archive")) != null)
                return arc.chunk(me, a[0], replace, parse(r.query().get("offset")), r.body(), r.header("x-chunk-sha256"));
            if ((a = m(mp, "POST /diary/" + kind + "/*/*")) != null) return arc.step(me, d, a[0], replace, a[1], r.json());
        }
        if ((a = m(mp, "GET /v1/assistant/requests/*")) != null) return ai.view(ai.req(me, a[0]));
        if ((a = m(mp, "GET /v1/assistant/requests/*/progress")) != null) return ai.progress(me, a[0]);
        if ((a = m(mp, "POST /v1/assistant/requests/*/continue")) != null) return ai.proceed(me, d, a[0], r.json());
        if ((a = m(mp, "POST /v1/assistant/requests/*/cancel")) != null) return ai.cancel(me, a[0]);
        if ((a = m(mp, "GET /v1/meals/estimates/*")) != null) return ai.mealView(me, a[0]);
        if ((a = m(mp, "GET /v1/reports/jobs/*")) != null) return ai.jobView(ai.job(me, a[0]));
        if ((a = m(mp, "POST /v1/reports/jobs/*/*")) != null) return ai.jobAction(me, d, a[0], a[1], r.json());
        if ((a = m(mp, "GET /v1/reports/stories/*/freshness")) != null) return ai.freshness(d, a[0], r.query());
        throw new Fault(404, "not_found");
    }

    private static long parse(String s) {
        if (s == null || !s.matches("\\d{1,18}")) throw new Fault(400, "invalid");
        return Long.parseLong(s);
    }

    // ------------------------------------------------------------ writers

    private Diary.Writer own(Accounts.Install me, String writer) {
        Diary.Writer w = acc.writers.get(writer);
        if (w == null || !w.user.equals(me.user) || !w.device.equals(me.device)) throw new Fault(403, "forbidden");
        if (w.retired) throw new Fault(409, "writer_retired");
        return w;
    }

    private Map<String, Object> checkpoint(Accounts.Install me, String writer) {
        Diary.Writer w = acc.writers.get(writer);
        if (w != null && !w.user.equals(me.user)) throw new Fault(403, "forbidden");
        return Json.map("writer", writer, "retired", w != null && w.retired, "consumed", Long.toString(w == null ? 0 : w.consumed),
            "acked", Long.toString(w == null ? 0 : w.acked));
    }

    private Map<String, Object> pushResult(Diary.Writer w, List<Object> results) {
        return Json.map("kind", "pushResult", "writer", w.id, "consumed", Long.toString(w.consumed), "acked", Long.toString(w.acked),
            "results", results);
    }

    Map<String, Object> push(Accounts.Install me, Diary d, Map<String, Object> b) {
        if (!"push".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        Diary.Writer w = own(me, U.id(b, "writer"));
        long ack = U.int64(b, "ackThrough");
        List<Map<String, Object>> ops = U.objects(b, "operations");
        if (ops.size() > 1) throw new Fault(400, "invalid");
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> op : ops) {
            long seq = U.int64(op, "seq");
            String opId = U.str(op, "opId");
            if (seq < 1 || !opId.equals(w.id + ":" + seq)) throw new Fault(400, "invalid");
            Map<String, Object> done = w.results.get(seq);
            if (seq <= w.consumed) {
                if (done == null || !opId.equals(done.get("opId"))) throw new Fault(409, "request_conflict");
                results.add(done);
                continue;
            }
            Map<String, Object> res = d.apply(op);
            res.put("seq", Long.toString(seq));
            res.put("opId", opId);
            w.consumed = seq;
            w.results.put(seq, res);
            results.add(res);
        }
        if (ack > w.consumed) throw new Fault(400, "invalid");
        w.acked = Math.max(w.acked, ack);
        return pushResult(w, results);
    }

    /** Marks a refused operation consumed, so the writer's sequence moves past it. */
    Map<String, Object> retire(Accounts.Install me, Map<String, Object> b) {
        if (!"retire".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        Diary.Writer w = own(me, U.id(b, "writer"));
        long seq = U.int64(b, "seq");
        String opId = U.str(b, "opId"), sha = U.str(b, "requestSha");
        if (!opId.equals(w.id + ":" + seq) || !U.isHex64(sha)) throw new Fault(400, "invalid");
        Map<String, Object> done = w.results.get(seq);
        if (seq <= w.consumed) {
            if (done == null || !opId.equals(done.get("opId"))) throw new Fault(409, "request_conflict");
        } else {
            done = Json.map("seq", Long.toString(seq), "opId", opId, "status", "retired", "requestSha", sha, "reason", U.str(b, "reason"));
            w.consumed = seq;
            w.results.put(seq, done);
        }
        return pushResult(w, List.of(done));
    }

    // ------------------------------------------------------------ snapshots

    private Object snapshotStart(Diary d, Map<String, Object> b) {
        if (!"snapshotStart".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        String id = U.id(b, "id"), purpose = U.str(b, "purpose");
        if (!purpose.equals("replica") && !purpose.equals("export")) throw new Fault(400, "invalid");
        Diary.Snap s = d.snaps.get(id);
        if (s == null) s = d.snapshot(id, purpose);
        if (!s.purpose.equals(purpose)) throw new Fault(409, "snapshot_purpose");
        if (s.released) throw new Fault(410, "snapshot_released");
        return s.status;
    }

    private static Diary.Snap snap(Diary d, String id, String purpose) {
        Diary.Snap s = d.snaps.get(id);
        if (s == null) throw new Fault(404, "snapshot_missing");
        if (s.released) throw new Fault(410, "snapshot_released");
        if (purpose != null && !purpose.equals(s.purpose)) throw new Fault(409, "snapshot_purpose");
        return s;
    }

    private static byte[] page(Diary.Snap s, long n) {
        if (n < 0 || n >= s.pages.size()) throw new Fault(404, "page_missing");
        return s.pages.get((int) n);
    }

    private static Map<String, Object> snapshotRelease(Diary d, String id, String purpose) {
        Diary.Snap s = d.snaps.get(id);
        if (s == null) throw new Fault(404, "snapshot_missing");
        if (purpose != null && !purpose.equals(s.purpose)) throw new Fault(409, "snapshot_purpose");
        s.released = true; s.pages = List.of();
        return Json.map("kind", "snapshotReleased", "id", id);
    }

    // ------------------------------------------------------------ commands for runs and tests

    private Object admin(Req r) {
        Map<String, Object> b = r.json();
        switch (r.method() + " " + r.path()) {
            case "POST /stub/pairing": return acc.pairingRequest(U.opt(b, "name"));
            case "POST /stub/seed": return seed(account(U.opt(b, "userId")), b);
            case "POST /stub/transfer": return transfer(account(U.str(b, "from")), account(U.opt(b, "to")));
            case "POST /stub/expire": return Json.map("expired", (long) acc.expire(U.opt(b, "installationId")));
            case "POST /stub/revoke": {
                Accounts.Install i = acc.installs.get(U.str(b, "installationId"));
                if (i == null) throw new Fault(404, "installation_missing");
                i.revoked = b.get("reason") instanceof String ? (String) b.get("reason") : "revoked";
                return Json.map("installationId", i.id, "revoked", i.revoked);
            }
            case "POST /stub/story-outcome": {
                String user = account(U.str(b, "userId")).id, outcome = U.opt(b, "outcome");
                if (outcome == null) ai.storyOutcome.remove(user); else ai.storyOutcome.put(user, outcome);
                return Json.map("userId", user, "outcome", outcome);
            }
            case "POST /stub/google-token": {
                Map<String, Object> claims = Json.map("iss", "https://accounts.google.com", "aud", clientId, "sub", U.str(b, "sub"),
                    "nonce", U.str(b, "nonce"), "exp", java.time.Instant.now().getEpochSecond() + 3600, "email", U.opt(b, "email"),
                    "name", U.opt(b, "name"));
                return Json.map("idToken", Accounts.token(claims));
            }
            default: throw new Fault(404, "not_found");
        }
    }

    private Accounts.User account(String id) {
        Accounts.User u = null;
        if (id != null) u = acc.users.get(id);
        else for (Accounts.User x : acc.users.values()) if (!x.deleted) u = x;
        if (u == null || u.deleted) throw new Fault(404, "account_missing");
        return u;
    }

    /**
     * A computer of the account writes the seed's entries ({"entries":[{"id"?, "body":{…}}]} or
     * bare bodies) as its own pushes, so they reach the phone through sync.
     */
    Map<String, Object> seed(Accounts.User u, Map<String, Object> spec) {
        Accounts.Device pc = u.computers.stream().filter(x -> !x.revoked).findFirst().orElse(null);
        if (pc == null) pc = acc.computer(u, U.opt(spec, "computer") == null ? "Seed computer" : U.opt(spec, "computer"));
        Diary.Writer w = acc.writers.get(pc.writer);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> e : U.objects(spec, "entries")) {
            Map<String, Object> body = e.containsKey("body") ? U.obj(e, "body") : e;
            String id = U.isUuid(e.get("id")) ? (String) e.get("id") : U.uuid();
            Diary.Entity cur = u.diary.entities.get(id);
            Map<String, Object> res = u.diary.apply(Json.map("id", id, "baseRev", Long.toString(cur == null ? 0 : cur.rev), "action", "put",
                "body", Json.map("inline", body)));
            w.consumed++;
            w.acked = w.consumed;
            w.results.put(w.consumed, res);
            ids.add(id);
        }
        return Json.map("userId", u.id, "deviceId", pc.id, "writer", w.id, "head", Long.toString(u.diary.head), "ids", ids);
    }

    /** Copies one account's diary into another, as a computer restoring a backup there would. */
    Map<String, Object> transfer(Accounts.User from, Accounts.User to) {
        List<Map<String, Object>> states = new ArrayList<>(), records = new ArrayList<>();
        for (Diary.Entity e : from.diary.entities.values())
            states.add(Json.map("id", e.id, "rev", Long.toString(e.rev), "deleted", e.deleted, "hidden", e.hidden, "hiddenAt", e.hiddenAt,
                "body", Json.map("inline", e.body)));
        for (Diary.Metric m : from.diary.metrics.values()) {
            Map<String, Object> rec = from.diary.record(m);
            rec.put("meta", m.meta);
            records.add(rec);
        }
        to.diary.load(states, records, null);
        from.diary.blobs.forEach((k, v) -> to.diary.blobs.putIfAbsent(k, v));
        return Json.map("userId", to.id, "head", Long.toString(to.diary.head));
    }
}
