// Tests of the stand-in for the app's own server (stubs/server): its sign-in, push and archive rules.
package stub;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {
    static Server s;
    static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("stub-server-test");
        s = Server.start(Map.of("port", "0", "dir", dir.toString()));
    }

    @AfterClass
    public static void stop() { s.stop(); }

    static Server.Reply call(String method, String path, String token, Object body, Map<String, String> query, String sha) {
        Map<String, String> h = Map.of("authorization", "Bearer " + token, "x-chunk-sha256", String.valueOf(sha));
        return s.handle(new Server.Req(method, path, query, h, body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] : Json.bytes(body)));
    }

    static Server.Reply call(String method, String path, String token, Object body) { return call(method, path, token, body, Map.of(), null); }

    static Map<String, Object> ok(Server.Reply r) {
        assertEquals(new String(r.body(), StandardCharsets.UTF_8), 200, r.status());
        return Json.object(r.body());
    }

    static Object code(Server.Reply r) { return Json.object(r.body()).get("code"); }

    /** Signs in the way the phone does: challenge, then the signed message. */
    static Map<String, Object> signIn(String id, boolean enroll, boolean forge) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = g.generateKeyPair();
        Map<String, Object> c = ok(call("POST", "/v1/auth/challenge", null, Json.map("installationId", id, "kind", "android", "name", "T",
            "publicKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))));
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(key.getPrivate());
        sig.update((c.get("message") + (forge ? "x" : "")).getBytes(StandardCharsets.UTF_8));
        Server.Reply r = call("POST", "/v1/auth/session", null, Json.map("challengeId", c.get("challengeId"),
            "signature", Base64.getEncoder().encodeToString(sig.sign()), "enroll", enroll));
        return Json.object(r.body());
    }

    static Map<String, Object> push(String writer, long seq, long base, String type) {
        Map<String, Object> note = Json.map("type", type, "day", "2024-05-06", "at", Json.map("s", "1715000000", "n", 0L), "zone", "UTC",
            "text", "t" + seq, "photos", List.of());
        return Json.map("kind", "push", "writer", writer, "ackThrough", "0", "operations", List.of(Json.map("seq", Long.toString(seq),
            "opId", writer + ":" + seq, "id", "00000000-0000-4000-8000-00000000000" + (base + 1), "baseRev", Long.toString(base), "action", "put",
            "body", Json.map("inline", note))));
    }

    static Object status(Map<String, Object> pushResult) { return U.obj(U.list(pushResult, "results").get(0)).get("status"); }

    @Test
    public void signInPushAndPullFollowTheServerRules() throws Exception {
        String install = U.uuid();
        assertEquals("signature_invalid", signIn(install, true, true).get("code"));
        assertEquals("installation_unknown", signIn(install, false, false).get("code"));
        Map<String, Object> session = signIn(install, true, false), me = U.obj(session, "installation");
        String token = (String) session.get("accessToken"), w = (String) me.get("writer");
        assertEquals("applied", status(ok(call("POST", "/diary/push", token, push(w, 1, 0, "note")))));
        // A repeated operation gets its recorded answer; a stale baseRev is a conflict; a refusal is retired.
        assertEquals("applied", status(ok(call("POST", "/diary/push", token, push(w, 1, 0, "note")))));
        assertEquals("conflict", status(ok(call("POST", "/diary/push", token, push(w, 2, 0, "note")))));
        assertEquals(400, call("POST", "/diary/push", token, push(w, 3, 1, "unknownKind")).status());
        assertEquals("retired", status(ok(call("POST", "/diary/retire", token, Json.map("kind", "retire", "writer", w, "seq", "3",
            "opId", w + ":3", "requestSha", U.sha("x"), "reason", "invalid")))));
        // A computer's entry reaches the phone's pull after its cursor, and snapshot pages hash as listed.
        ok(call("POST", "/stub/seed", null, Json.map("userId", me.get("userId"), "entries", List.of(U.obj(U.obj(U.objects(
            push(w, 9, 5, "note"), "operations").get(0), "body"), "inline")))));
        Map<String, Object> pull = ok(call("POST", "/diary/pull", token, Json.map("kind", "pull", "after", Json.map("c", "1", "i", 255L),
            "through", null, "limit", 256L)));
        assertEquals(1, U.list(pull, "changes").size());
        ok(call("POST", "/diary/snapshots", token, Json.map("kind", "snapshotStart", "purpose", "replica", "id", install)));
        Map<String, Object> inv = ok(call("GET", "/diary/snapshots/" + install + "/inventory", token, null));
        byte[] page = call("POST", "/diary/snapshot-page", token, Json.map("kind", "snapshotRead", "id", install, "page", 0L)).body();
        assertEquals(U.list(inv, "pageHashes").get(0), U.sha(page));
        // Access tokens expire; the refresh token renews them.
        ok(call("POST", "/stub/expire", null, Json.map()));
        assertEquals(401, call("GET", "/v1/devices", token, null).status());
        String fresh = (String) ok(call("POST", "/v1/auth/refresh", null, Json.map("installationId", install,
            "refreshToken", session.get("refreshToken")))).get("accessToken");
        assertEquals(200, call("GET", "/v1/devices", fresh, null).status());
    }

    @Test
    public void anExportedArchiveRestoresOnlyIntoAnEmptyDiary() throws Exception {
        Map<String, Object> a = signIn(U.uuid(), true, false), b = signIn(U.uuid(), true, false);
        String ta = (String) a.get("accessToken"), tb = (String) b.get("accessToken"), snap = U.uuid(), job = U.uuid();
        ok(call("POST", "/diary/push", ta, push((String) U.obj(a, "installation").get("writer"), 1, 0, "note")));
        ok(call("POST", "/diary/snapshots", ta, Json.map("kind", "snapshotStart", "purpose", "export", "id", snap)));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("server-manifest.json"));
            z.write(call("GET", "/diary/snapshots/" + snap + "/manifest", ta, null).body());
            z.putNextEntry(new ZipEntry("pages/000000.json"));
            z.write(call("GET", "/diary/snapshots/" + snap + "/pages/0", ta, null).body());
        }
        byte[] archive = zip.toByteArray();
        assertEquals("restore_missing", code(call("GET", "/diary/restores/" + job, tb, null)));
        ok(call("POST", "/diary/restores", tb, Json.map("kind", "restoreStart", "id", job, "bytes", "" + archive.length, "sha256", U.sha(archive))));
        assertEquals("uploaded", ok(call("PUT", "/diary/restores/" + job + "/archive", tb, archive, Map.of("offset", "0"), U.sha(archive))).get("status"));
        assertEquals("validated", ok(call("POST", "/diary/restores/" + job + "/validate", tb, null)).get("status"));
        assertEquals("restore_prepare_required", code(call("POST", "/diary/restores/" + job + "/commit", tb, Json.map("kind", "restoreCommit"))));
        ok(call("POST", "/diary/restores/" + job + "/prepare", tb, null));
        assertEquals("committed", ok(call("POST", "/diary/restores/" + job + "/commit", tb, Json.map("kind", "restoreCommit"))).get("status"));
        assertEquals(false, ok(call("GET", "/diary/restore-target", tb, null)).get("empty"));
        assertEquals("target_not_empty", code(call("POST", "/diary/restores", tb, Json.map("kind", "restoreStart", "id", U.uuid(),
            "bytes", "10", "sha256", U.sha("x")))));
    }

    @Test
    public void answersOverTlsWithADoubledSlash() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(Files.newInputStream(dir.resolve("truststore.p12")), Server.PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + s.port() + "//v1/public/google-sign-in").openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        assertEquals(200, c.getResponseCode());
        assertEquals("googleSignIn", Json.object(c.getInputStream().readAllBytes()).get("kind"));
    }
}
