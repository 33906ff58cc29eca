// Stand-in for the app's own server (stubs/server): accounts and installations. Sign-in by an
// ECDSA P-256 challenge, expiring bearer and refresh tokens, device listing and revocation,
// computer pairing, account deletion with a receipt secret, Google identity (checked against the
// sign-in stand-in's token form, no real Google) and the account return of a phone.
package stub;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
    static final class User {
        String id, google, googleLinkedAt, createdAt = U.now();
        Diary diary;
        boolean deleted;
        final List<Device> computers = new ArrayList<>();
    }

    static final class Install {
        String id, publicKey, name, kind, user, device, writer, revoked, createdAt = U.now();
    }

    static final class Device {
        String id, name, writer, createdAt = U.now();
        boolean revoked;
    }

    static final class Token {
        String install;
        Instant expires;
        boolean refresh;
    }

    static final class Challenge {
        String id, install, publicKey, name, message;
        Instant expires;
    }

    static final class Pairing {
        String id, code, name, state = "pending", device, user;
        Instant expires;
    }

    static final class Deletion {
        String op, user, hash, admission, state, acceptedAt, completedAt;
        Instant notAfter;
    }

    static final class GoogleChallenge {
        String id, nonce, action, op, user;
        Instant expires;
    }

    static final class Return {
        String op, install, device, sourceUser, sourceWriter, targetUser, targetWriter, state, returnedAt;
        long head, generation;
    }

    static final String TERMS = "account-deletion-1";

    final Server s;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Install> installs = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, Challenge> challenges = new LinkedHashMap<>();
    final Map<String, Pairing> pairings = new LinkedHashMap<>();
    final Map<String, Deletion> deletions = new LinkedHashMap<>();
    final Map<String, GoogleChallenge> googleChallenges = new LinkedHashMap<>();
    final Map<String, Return> returns = new LinkedHashMap<>();
    final Map<String, Diary.Writer> writers = new LinkedHashMap<>();

    Accounts(Server s) { this.s = s; }

    // ------------------------------------------------------------ sign-in and tokens

    Install auth(String header) {
        if (header == null || !header.startsWith("Bearer ")) throw new Fault(401, "unauthorized");
        Token t = tokens.get(header.substring(7).trim());
        if (t == null || t.refresh || !t.expires.isAfter(Instant.now())) throw new Fault(401, "unauthorized");
        Install i = installs.get(t.install);
        if (i.revoked != null) throw revoked(i);
        return i;
    }

    static Fault revoked(Install i) {
        return new Fault(403, "device_revoked", Set.of("account_deleted", "account_returned").contains(i.revoked) ? i.revoked : null);
    }

    User user(Install i) { return users.get(i.user); }

    Map<String, Object> challenge(Map<String, Object> b) {
        String id = U.id(b, "installationId"), key = U.str(b, "publicKey");
        if (!"android".equals(U.str(b, "kind"))) throw new Fault(400, "invalid");
        publicKey(key);
        Install known = installs.get(id);
        if (known != null && known.revoked != null) throw revoked(known);
        if (known != null && !known.publicKey.equals(key)) throw new Fault(409, "key_mismatch");
        Challenge c = new Challenge();
        c.id = U.uuid(); c.install = id; c.publicKey = key; c.name = U.str(b, "name");
        c.message = "ralrevel-auth-v1\n" + id + "\n" + c.id + "\n" + U.hex(16); c.expires = Instant.now().plusSeconds(300);
        challenges.put(c.id, c);
        return Json.map("challengeId", c.id, "message", c.message, "expiresAt", c.expires.toString());
    }

    /** An X.509 SubjectPublicKeyInfo of an EC key on P-256, or a 400. */
    static PublicKey publicKey(String base64) {
        try {
            PublicKey k = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            if (((ECPublicKey) k).getParams().getCurve().getField().getFieldSize() != 256) throw new Fault(400, "invalid");
            return k;
        } catch (Fault f) { throw f; } catch (Exception e) { throw new Fault(400, "invalid"); }
    }

    static boolean verify(String publicKey, String message, String signature) {
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(publicKey(publicKey));
            v.update(message.getBytes(StandardCharsets.UTF_8));
            return v.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) { return false; }
    }

    Map<String, Object> session(Map<String, Object> b) {
        Challenge c = challenges.remove(U.id(b, "challengeId"));
        if (c == null || !c.expires.isAfter(Instant.now())) throw new Fault(401, "challenge_invalid");
        if (!verify(c.publicKey, c.message, U.str(b, "signature"))) throw new Fault(401, "signature_invalid");
        boolean enroll = Boolean.TRUE.equals(b.get("enroll")) || Boolean.TRUE.equals(b.get("join"));
        Install i = installs.get(c.install);
        if (i == null) {
            if (!enroll) throw new Fault(403, "installation_unknown");
            User u = newUser();
            i = new Install();
            i.id = c.install; i.publicKey = c.publicKey; i.name = c.name; i.kind = "android"; i.user = u.id; i.device = U.uuid();
            i.writer = writer(u.id, i.device).id;
            installs.put(i.id, i);
            if (s.seed != null) s.seed(u, s.seed);
        } else if (i.revoked != null) throw revoked(i);
        return issue(i);
    }

    User newUser() {
        User u = new User();
        u.id = U.uuid(); u.diary = new Diary(u.id);
        users.put(u.id, u);
        return u;
    }

    Diary.Writer writer(String user, String device) {
        Diary.Writer w = new Diary.Writer();
        w.id = U.uuid(); w.user = user; w.device = device;
        writers.put(w.id, w);
        return w;
    }

    Map<String, Object> issue(Install i) {
        Instant now = Instant.now(), access = now.plusSeconds(s.accessSeconds), refresh = now.plusSeconds(s.refreshSeconds);
        String a = U.hex(32), r = U.hex(32);
        tokens.put(a, token(i.id, access, false));
        tokens.put(r, token(i.id, refresh, true));
        return Json.map("installation", Json.map("installationId", i.id, "deviceId", i.device, "kind", "android", "userId", i.user,
            "phoneDeviceId", i.device, "writer", i.writer), "accessToken", a, "accessExpiresAt", access.toString(),
            "refreshToken", r, "refreshExpiresAt", refresh.toString());
    }

    private static Token token(String install, Instant expires, boolean refresh) {
        Token t = new Token();
        t.install = install; t.expires = expires; t.refresh = refresh;
        return t;
    }

    Map<String, Object> refresh(Map<String, Object> b) {
        String id = U.id(b, "installationId"), value = U.str(b, "refreshToken");
        Token t = tokens.get(value);
        if (t == null || !t.refresh || !t.install.equals(id) || !t.expires.isAfter(Instant.now())) throw new Fault(401, "refresh_invalid");
        Install i = installs.get(id);
        if (i.revoked != null) throw revoked(i);
        tokens.remove(value);
        return issue(i);
    }

    /** Ends every token of the installation (or of all when null) at once: the next call gets a 401. */
    int expire(String install) {
        int n = 0;
        for (Token t : tokens.values())
            if (!t.refresh && (install == null || install.equals(t.install))) { t.expires = Instant.now().minusSeconds(1); n++; }
        return n;
    }

    // ------------------------------------------------------------ devices and pairing

    Map<String, Object> devices(Install me) {
        List<Object> out = new ArrayList<>();
        for (Device d : user(me).computers)
            out.add(Json.map("deviceId", d.id, "kind", "desktop", "name", d.name, "writer", d.writer, "revoked", d.revoked, "createdAt", d.createdAt));
        return Json.map("devices", out);
    }

    Map<String, Object> revoke(Install me, Map<String, Object> b) {
        String id = U.id(b, "deviceId");
        for (Device d : user(me).computers)
            if (d.id.equals(id)) {
                d.revoked = true;
                writers.get(d.writer).retired = true;
                return Json.map("kind", "deviceRevoked", "deviceId", id, "revoked", true);
            }
        throw new Fault(404, "device_missing");
    }

    Device computer(User u, String name) {
        Device d = new Device();
        d.id = U.uuid(); d.name = name; d.writer = writer(u.id, d.id).id;
        u.computers.add(d);
        return d;
    }

    /** What a computer shows as its QR code: the exact text the phone scans. */
    Map<String, Object> pairingRequest(String name) {
        Pairing p = new Pairing();
        p.id = U.uuid(); p.code = U.hex(32); p.name = name == null ? "Computer" : name;
        p.expires = Instant.now().plusSeconds(600);
        pairings.put(p.id, p);
        String qr = "{\"type\":\"lifelog-pairing\",\"version\":2,\"requestId\":\"" + p.id + "\",\"approvalCode\":\"" + p.code + "\"}";
        return Json.map("qr", qr, "requestId", p.id, "approvalCode", p.code, "expiresAt", p.expires.toString());
    }

    private Pairing pairing(Map<String, Object> b) {
        Pairing p = pairings.get(U.id(b, "requestId"));
        if (p == null) throw new Fault(404, "pairing_missing");
        if (!p.code.equals(U.str(b, "approvalCode"))) throw new Fault(403, "forbidden");
        if (p.state.equals("pending") && !p.expires.isAfter(Instant.now())) throw new Fault(410, "pairing_expired");
        return p;
    }

    Map<String, Object> inspect(Install me, Map<String, Object> b) {
        Pairing p = pairing(b);
        if (p.user != null && !p.user.equals(me.user)) throw new Fault(409, "pairing_taken");
        return Json.map("kind", "pairingRequest", "requestId", p.id, "state", p.state, "computer",
            Json.map("name", p.name, "kind", "desktop"), "expiresAt", p.expires.toString());
    }

    Map<String, Object> approve(Install me, Map<String, Object> b) {
        Pairing p = pairing(b);
        if (!me.writer.equals(U.id(b, "writer"))) throw new Fault(409, "writer_mismatch");
        if (p.user != null && !p.user.equals(me.user)) throw new Fault(409, "pairing_taken");
        if (p.state.equals("pending")) {
            p.state = "approved"; p.user = me.user; p.device = computer(user(me), p.name).id;
        }
        return Json.map("kind", "pairingApproved", "requestId", p.id, "state", p.state, "deviceId", p.device);
    }

    // ------------------------------------------------------------ deletion

    Map<String, Object> deletionPrepare(Install me, Map<String, Object> b) {
        String op = U.id(b, "operationId"), hash = U.str(b, "receiptHash");
        if (!U.isHex64(hash)) throw new Fault(400, "invalid");
        if (!me.user.equals(U.id(b, "userId"))) throw new Fault(409, "deletion_target_changed");
        if (!TERMS.equals(U.str(b, "terms"))) throw new Fault(409, "deletion_terms_changed");
        Deletion d = deletions.get(op);
        if (d != null && (!d.user.equals(me.user) || !d.hash.equals(hash))) throw new Fault(409, "deletion_conflict");
        if (d != null && d.state.equals("cancelled")) throw new Fault(409, "deletion_cancelled");
        if (d == null) {
            for (Deletion other : deletions.values())
                if (other.user.equals(me.user) && other.state.equals("admitted") && other.notAfter.isAfter(Instant.now()))
                    throw new Fault(409, "deletion_conflict");
            d = new Deletion();
            d.op = op; d.user = me.user; d.hash = hash; d.admission = U.uuid(); d.state = "admitted";
            d.notAfter = Instant.now().plus(Duration.ofMinutes(30));
            deletions.put(op, d);
        }
        if (d.state.equals("admitted") && !d.notAfter.isAfter(Instant.now())) throw new Fault(409, "deletion_admission_expired");
        return Json.map("kind", "accountDeletion", "operationId", op, "state", d.state, "admissionId", d.admission,
            "notAfter", d.notAfter.toString());
    }

    private Deletion deletion(Install me, Map<String, Object> b) {
        Deletion d = deletions.get(U.id(b, "operationId"));
        if (d == null || !d.user.equals(me.user) || !d.admission.equals(U.id(b, "admissionId")) || !d.hash.equals(U.str(b, "receiptHash")))
            throw new Fault(409, "deletion_admission_unknown");
        return d;
    }

    Map<String, Object> deletionConfirm(Install me, Map<String, Object> b) {
        Deletion d = deletion(me, b);
        if (d.state.equals("cancelled")) throw new Fault(409, "deletion_cancelled");
        if (d.state.equals("admitted")) {
            if (!d.notAfter.isAfter(Instant.now())) { d.state = "expired"; throw new Fault(409, "deletion_admission_expired"); }
            d.state = "accepted"; d.acceptedAt = U.now();
            drop(users.get(d.user), "account_deleted");
            d.state = "completed"; d.completedAt = U.now();
        }
        if (d.state.equals("expired")) throw new Fault(409, "deletion_admission_expired");
        return Json.map("kind", "accountDeletion", "operationId", d.op, "state", d.state.equals("completed") ? "accepted" : d.state);
    }

    Map<String, Object> deletionCancel(Install me, Map<String, Object> b) {
        Deletion d = deletion(me, b);
        if (d.state.equals("admitted") || d.state.equals("expired")) d.state = "cancelled";
        return Json.map("kind", "accountDeletion", "operationId", d.op, "state", d.state.equals("cancelled") ? "cancelled" : "not_executable");
    }

    /** Public: answers only to the holder of the receipt secret whose hash was registered. */
    Map<String, Object> deletionStatus(Map<String, Object> b) {
        String op = U.id(b, "operationId"), secret = U.str(b, "receiptSecret");
        if (!U.isHex64(secret)) throw new Fault(400, "invalid");
        Deletion d = deletions.get(op);
        if (d == null || !U.sha(HexFormat.of().parseHex(secret)).equals(d.hash))
            return Json.map("kind", "accountDeletionStatus", "state", "not_found");
        String state = d.state.equals("admitted") && !d.notAfter.isAfter(Instant.now()) ? "expired" : d.state;
        Map<String, Object> m = Json.map("kind", "accountDeletionStatus", "state", state, "admissionId", d.admission);
        if (d.acceptedAt != null) m.put("acceptedAt", d.acceptedAt);
        if (d.completedAt != null) m.put("completedAt", d.completedAt);
        return m;
    }

    /** Ends an account: its devices are revoked with the reason, its writers retired and its diary dropped. */
    void drop(User u, String reason) {
        u.deleted = true;
        for (Install i : installs.values()) if (i.user.equals(u.id) && i.revoked == null) i.revoked = reason;
        for (Device d : u.computers) d.revoked = true;
        for (Diary.Writer w : writers.values()) if (w.user.equals(u.id)) w.retired = true;
        u.diary = new Diary(u.id); u.google = null;
    }

    // ------------------------------------------------------------ Google identity and return

    Map<String, Object> googleAvailability() {
        return Json.map("kind", "googleSignIn", "available", true, "serverClientId", s.clientId);
    }

    Map<String, Object> googleChallenge(Install me, Map<String, Object> b) {
        String action = U.str(b, "action");
        if (!action.equals("return") && !action.equals("link")) throw new Fault(400, "invalid");
        GoogleChallenge c = new GoogleChallenge();
        c.id = U.uuid(); c.nonce = U.hex(32); c.action = action; c.op = U.id(b, "operationId"); c.user = me.user;
        c.expires = Instant.now().plusSeconds(600);
        googleChallenges.put(c.id, c);
        return Json.map("kind", "googleChallenge", "challengeId", c.id, "nonce", c.nonce, "serverClientId", s.clientId,
            "expiresAt", c.expires.toString());
    }

    /** Checks an ID token against a challenge and returns the Google subject. */
    String google(Install me, Map<String, Object> b, String action) {
        GoogleChallenge c = googleChallenges.remove(U.id(b, "challengeId"));
        if (c == null || !c.expires.isAfter(Instant.now())) throw new Fault(409, "google_challenge_expired");
        if (!c.action.equals(action) || !c.op.equals(U.id(b, "operationId")) || !c.user.equals(me.user))
            throw new Fault(409, "return_context_changed");
        Map<String, Object> claims = claims(U.str(b, "idToken"));
        Object exp = claims.get("exp");
        // The expiry is checked only when exp is a Long, so a token without exp passes, and the
        // issuer is never checked; verifying a Google ID token needs both its exp and its iss to
        // be checked.
        if (!s.clientId.equals(claims.get("aud")) || !c.nonce.equals(claims.get("nonce")) || U.opt(claims, "sub") == null
            || (exp instanceof Long && (Long) exp < Instant.now().getEpochSecond())) throw new Fault(401, "google_identity_invalid");
        return (String) claims.get("sub");
    }

    /** The claims of a compact token "header.claims.signature" (base64url JSON parts). */
    static Map<String, Object> claims(String token) {
        // Only the middle part is decoded, so the header's alg and the signature part are never
        // checked, unlike a real Google ID token, which is signed and must pass a check against
        // Google's public keys.
        String[] parts = token.split("\\.");
        try {
            if (parts.length < 2) throw new IllegalArgumentException();
            return Json.object(Base64.getUrlDecoder().decode(parts[1]));
        } catch (RuntimeException e) { throw new Fault(401, "google_identity_invalid"); }
    }

    /** Mints the token the sign-in stand-in hands to the app (no signature is checked). */
    static String token(Map<String, Object> claims) {
        // The header says alg none and the last part is fixed text, which no Google ID token
        // carries; it is accepted here only because claims() reads nothing but the middle part.
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        return e.encodeToString(Json.bytes(Json.map("alg", "none", "typ", "JWT"))) + "." + e.encodeToString(Json.bytes(claims)) + ".stub";
    }

    Map<String, Object> googleLink(Install me, Map<String, Object> b) {
        String sub = google(me, b, "link");
        User u = user(me);
        for (User other : users.values())
            if (other != u && sub.equals(other.google) && !other.deleted) throw new Fault(409, "account_busy");
        if (!sub.equals(u.google)) { u.google = sub; u.googleLinkedAt = U.now(); }
        return Json.map("kind", "accountIdentity", "provider", "google", "linkedAt", u.googleLinkedAt);
    }

    Map<String, Object> identities(Install me) {
        User u = user(me);
        List<Object> list = new ArrayList<>();
        if (u.google != null) list.add(Json.map("provider", "google", "linkedAt", u.googleLinkedAt));
        return Json.map("kind", "accountIdentities", "identities", list);
    }

    Map<String, Object> returnPost(Install me, Map<String, Object> b) {
        String op = U.id(b, "operationId");
        Return prior = returns.get(op);
        if (prior != null) {
            if (!prior.install.equals(me.id) || !prior.state.equals("committed")) throw new Fault(409, "return_operation_closed");
            return describe(prior, issue(me));
        }
        String sub = google(me, b, "return");
        User source = user(me), target = null;
        for (User u : users.values()) if (sub.equals(u.google)) target = u;
        if (target == null) throw new Fault(404, "google_identity_unknown");
        if (target.deleted) throw new Fault(410, "account_deleted");
        if (target == source) throw new Fault(409, "return_same_owner");
        if (!me.writer.equals(U.id(b, "sourceWriter"))) throw new Fault(409, "return_context_changed");
        String occupied = null;
        for (Diary.Entity e : source.diary.entities.values()) if (!e.deleted && Diary.AUTHORED.contains(e.kind)) occupied = "diary";
        if (source.computers.stream().anyMatch(d -> !d.revoked)) occupied = "computers";
        if (source.google != null) occupied = "identity";
        for (Deletion d : deletions.values()) if (d.user.equals(source.id) && d.state.equals("admitted")) occupied = "deletion";
        if (occupied != null) throw new Fault(409, "return_source_occupied", occupied);
        Return r = new Return();
        r.op = op; r.install = me.id; r.device = me.device; r.sourceUser = source.id; r.sourceWriter = me.writer;
        r.targetUser = target.id;
        for (Install other : installs.values())
            if (other.user.equals(target.id) && other.revoked == null) other.revoked = "account_returned";
        writers.get(me.writer).retired = true;
        me.user = target.id; me.writer = writer(target.id, me.device).id; r.targetWriter = me.writer; r.head = target.diary.head;
        r.generation = target.diary.generation; r.returnedAt = U.now(); r.state = "committed";
        drop(source, "account_returned");
        returns.put(op, r);
        return describe(r, issue(me));
    }

    Map<String, Object> describe(Return r, Map<String, Object> session) {
        Map<String, Object> m = Json.map("kind", "accountReturn", "operationId", r.op, "state", r.state);
        if (r.state.equals("absent")) return m;
        m.put("installation", Json.map("installationId", r.install, "deviceId", r.device));
        if (r.state.equals("cancelled")) return m;
        m.put("source", Json.map("userId", r.sourceUser, "writer", r.sourceWriter));
        m.put("target", Json.map("userId", r.targetUser, "writer", r.targetWriter, "head", Long.toString(r.head),
            "generation", Long.toString(r.generation)));
        m.put("returnedAt", r.returnedAt);
        if (session != null) m.put("session", session);
        return m;
    }

    Map<String, Object> returnRead(Install me, String op, boolean delete) {
        if (!U.isUuid(op)) throw new Fault(400, "invalid");
        Return r = returns.get(op);
        if (r != null && !r.install.equals(me.id)) throw new Fault(403, "forbidden");
        if (r == null && delete) {
            r = new Return();
            r.op = op; r.install = me.id; r.device = me.device; r.state = "cancelled";
            returns.put(op, r);
        }
        if (r == null) {
            r = new Return();
            r.op = op; r.state = "absent";
        }
        return describe(r, null);
    }
}
