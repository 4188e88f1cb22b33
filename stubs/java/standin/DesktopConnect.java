/*
 * The desktop stand-in's automatic connection side (connect v2), used by DesktopStandIn, which
 * registers its routes: the desktop advertises itself for discovery, opens connection
 * invitations, and runs the commit-and-reveal handshake with a phone as the desktop does, each
 * step computed here with the JDK's crypto: the server commitment over the context, P-256 ECDH,
 * HKDF-SHA256 keys from the transcript, the HMAC-SHA256 confirmation, status and cancel MACs, the
 * pending grant with its receipt MAC; then the granted phone's context, household offer and
 * commit. The word list both apps compare is not here, so the desktop shows the four word
 * numbers (the agreed bytes) where it would show the words.
 *
 * The desktop's user and screen are files in the data folder. A run writes an action to
 * <data>/user: "invite" opens an invitation the phone starts, "start" opens one and asks the
 * phone to start (startRequested), "confirm" says the words match, "close" ends the invitation;
 * the file is removed once the action is done (user() waits for that). What the desktop shows is
 * in <data>/screen, and the DNS-SD service it advertises (name, host, port, TXT) in
 * <data>/service, which HomeNetwork hands the phone's NSD.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class DesktopConnect {
    static final String WORDLIST = "altavan-ai-sas-256-v1", NAME = "Household PC", HOUSEHOLD = "Home";
    /** The phone takes an invitation that ends at most 180 s ahead of its own clock. */
    static final long INVITATION = 170_000L;
    static final Path DATA = Path.of("target/standins/desktop");

    /** A refused request: its HTTP status and what the desktop says. */
    static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    /** One phone's handshake on the open invitation. */
    private static final class Request {
        String requestId, androidId, androidName, fingerprint, clientCommitment, serverNonce, serverKey,
            serverCommitment, transcriptHash, state = "committed";
        byte[] context, confirmation, receipt;
        KeyPair ephemeral;
        boolean phoneConfirmed, desktopConfirmed;
        JSONObject grant;
    }

    /** A granted phone: its pending connection until it commits. */
    private static final class Session {
        String sessionId, sessionHash, deviceId, androidId, fingerprint, commitId;
        boolean contextAccepted;
    }

    private final String address, serverId, pin, build, householdId, browserDeviceId;
    private final Path data;
    private final Map<String, DesktopStandIn.Device> devices;
    private final Set<String> members;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private String sessionId;
    private long expiresAt;
    private boolean startRequested;
    private Request request;

    DesktopConnect(String address, String serverId, String pin, String build, String householdId, Path data,
            Map<String, DesktopStandIn.Device> devices, Set<String> members) {
        this.address = address;
        this.serverId = serverId;
        this.pin = pin;
        this.build = build;
        this.householdId = householdId;
        this.data = data;
        this.devices = devices;
        this.members = members;
        browserDeviceId = "desktop-" + random(9);
    }

    /** Advertises the desktop and takes its user's actions from then on. */
    void start() {
        advertise();
        show("No invitation open.");
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(this::user, 100, 100, TimeUnit.MILLISECONDS);
    }

    private void user() {
        try {
            Path file = data.resolve("user");
            if (!Files.exists(file)) return;
            String action = Files.readString(file).trim();
            synchronized (this) {
                if (action.equals("invite") || action.equals("start")) {
                    sessionId = UUID.randomUUID().toString();
                    expiresAt = System.currentTimeMillis() + INVITATION;
                    startRequested = action.equals("start");
                    request = null;
                    show(startRequested ? "Connecting to your phone… (invitation " + sessionId + ", the phone is asked to start)"
                        : "Open Altavan AI on your phone and choose Connect. (invitation " + sessionId + ")");
                } else if (action.equals("confirm") && request != null && request.state.equals("revealed")) {
                    request.desktopConfirmed = true;
                    show("You confirmed the words with " + request.androidName + ".");
                } else if (action.equals("close")) {
                    sessionId = null;
                    request = null;
                    show("No invitation open.");
                }
                advertise();
            }
            Files.delete(file);
        } catch (Exception failure) {
            failure.printStackTrace();
        }
    }

    /** The connection entry of the info documents; startRequested only where the phone probes for it. */
    synchronized JSONObject connection(boolean probe) throws Exception {
        if (!open()) return new JSONObject();
        JSONObject connection = new JSONObject().put("v", 2).put("friendlyName", NAME).put("browserDeviceId", browserDeviceId)
            .put("wordlistId", WORDLIST).put("sessionId", sessionId).put("expiresAt", expiresAt);
        return probe && startRequested ? connection.put("startRequested", true) : connection;
    }

    /** POST /_altavan/lan/connect/init: checks the phone's context and commits to the desktop's nonce and key. */
    synchronized JSONObject init(JSONObject body, String fingerprint) throws Exception {
        if (!open()) throw new Refused(410, "No invitation is open.");
        fields(body, "v", "sessionId", "requestId", "serverId", "serverPin", "windowsBrowserDeviceId",
            "androidBrowserDeviceId", "windowsName", "androidName", "serverBuildId", "clientBuildId",
            "clientKeyFingerprint", "expiresAt", "wordlistId", "clientCommitmentHash");
        if (body.getInt("v") != 2 || !body.getString("sessionId").equals(sessionId) || body.getLong("expiresAt") != expiresAt
                || !body.getString("serverId").equals(serverId) || !body.getString("serverPin").equals(pin)
                || !body.getString("windowsBrowserDeviceId").equals(browserDeviceId) || !body.getString("windowsName").equals(NAME)
                || !body.getString("serverBuildId").equals(build) || !body.getString("clientBuildId").equals(build)
                || !body.getString("wordlistId").equals(WORDLIST) || !body.getString("clientKeyFingerprint").equals(fingerprint)
                || !body.getString("clientCommitmentHash").matches("[0-9a-f]{64}")) {
            throw new Refused(409, "The phone's connection request does not match this invitation.");
        }
        Request next = new Request();
        next.requestId = UUID.fromString(body.getString("requestId")).toString();
        next.androidId = body.getString("androidBrowserDeviceId");
        next.androidName = body.getString("androidName");
        next.fingerprint = fingerprint;
        next.clientCommitment = body.getString("clientCommitmentHash");
        next.context = lines("AltavanAI-Connect-Context-v2", "2", WORDLIST, sessionId, next.requestId, serverId, pin,
            browserDeviceId, next.androidId, b64(utf8(NAME)), b64(utf8(next.androidName)), build, build, fingerprint,
            Long.toString(expiresAt));
        next.serverNonce = random(32);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        next.ephemeral = generator.generateKeyPair();
        next.serverKey = b64(next.ephemeral.getPublic().getEncoded());
        next.serverCommitment = hex(sha(concat(utf8("AltavanAI-Connect-server-commit-v2\n"), next.context,
            lines(next.clientCommitment, next.serverNonce, next.serverKey))));
        request = next;
        show(next.androidName + " is connecting…");
        return reply(next, "committed").put("contextHash", hex(sha(next.context)))
            .put("clientCommitmentHash", next.clientCommitment).put("serverCommitmentHash", next.serverCommitment);
    }

    /**
     * POST /_altavan/lan/connect/request: the phone reveals the nonce and key it committed to;
     * the desktop checks them against that commitment, agrees the secret and reveals its own.
     */
    synchronized JSONObject reveal(JSONObject body) throws Exception {
        fields(body, "v", "sessionId", "requestId", "contextHash", "serverCommitmentHash", "clientNonce", "clientEphemeralKey");
        Request current = current(body, "committed");
        String nonce = body.getString("clientNonce"), key = body.getString("clientEphemeralKey");
        if (!body.getString("contextHash").equals(hex(sha(current.context)))
                || !body.getString("serverCommitmentHash").equals(current.serverCommitment)
                || !current.clientCommitment.equals(hex(sha(concat(utf8("AltavanAI-Connect-client-commit-v2\n"),
                    current.context, lines(nonce, key)))))
                || Base64.getUrlDecoder().decode(nonce).length != 32) {
            current.state = "refused";
            show("The phone's key does not match what it committed to. The connection was refused.");
            throw new Refused(409, "The phone's key does not match its commitment.");
        }
        PublicKey phone = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(current.ephemeral.getPrivate());
        agreement.doPhase(phone, true);
        byte[] secret = agreement.generateSecret();
        current.transcriptHash = hex(sha(lines("AltavanAI-Connect-Transcript-v2", "2", WORDLIST, sessionId,
            current.requestId, serverId, pin, browserDeviceId, current.androidId, b64(utf8(NAME)), b64(utf8(current.androidName)),
            build, build, current.serverNonce, nonce, current.serverKey, key, current.fingerprint, Long.toString(expiresAt))));
        byte[] salt = sha(utf8("AltavanAI-Connect-HKDF-v2\n" + current.transcriptHash));
        current.confirmation = hkdf(secret, salt, "AltavanAI-Connect-confirmation-v2", 32);
        current.receipt = hkdf(secret, salt, "AltavanAI-Connect-receipt-v2", 32);
        byte[] sas = hkdf(secret, salt, "AltavanAI-Connect-sas-v2", 4);
        current.state = "revealed";
        show("Connect " + current.androidName + "? Check these words match on both devices: words number "
            + (sas[0] & 255) + ", " + (sas[1] & 255) + ", " + (sas[2] & 255) + " and " + (sas[3] & 255)
            + " of the list (the word list is not here).");
        return reply(current, "revealed").put("contextHash", hex(sha(current.context)))
            .put("clientCommitmentHash", current.clientCommitment).put("serverCommitmentHash", current.serverCommitment)
            .put("serverNonce", current.serverNonce).put("serverEphemeralKey", current.serverKey)
            .put("transcriptHash", current.transcriptHash);
    }

    /** POST /_altavan/lan/connect/confirm, status and cancel: each carries the phone's MAC for it. */
    synchronized JSONObject control(String purpose, JSONObject body) throws Exception {
        String field = purpose.equals("confirm") ? "confirmationMac" : purpose + "Mac";
        fields(body, "v", "sessionId", "requestId", "transcriptHash", field);
        Request current = current(body, null);
        if (current.transcriptHash == null || !body.getString("transcriptHash").equals(current.transcriptHash)
                || !MessageDigest.isEqual(utf8(body.getString(field)), utf8(mac(current, purpose, "android")))) {
            throw new Refused(403, "The phone's confirmation does not match the agreed keys.");
        }
        if (purpose.equals("cancel")) {
            current.state = "cancelled";
            // The invitation stays open until it expires or the desktop's user closes it.
            show(current.androidName + " cancelled the connection (its cancel MAC matches the agreed keys).");
            return new JSONObject().put("v", 2).put("state", "cancelled").put("sessionId", sessionId)
                .put("requestId", current.requestId);
        }
        if (purpose.equals("confirm")) current.phoneConfirmed = true;
        if (current.grant == null && current.phoneConfirmed && current.desktopConfirmed) grant(current);
        if (current.grant != null) return current.grant;
        return reply(current, "waiting").put("transcriptHash", current.transcriptHash);
    }

    /** Both sides confirmed: the phone becomes a device of this desktop, pending until it commits. */
    private void grant(Request current) throws Exception {
        Session session = new Session();
        session.sessionId = sessionId;
        session.sessionHash = current.transcriptHash;
        session.deviceId = UUID.randomUUID().toString();
        session.androidId = current.androidId;
        session.fingerprint = current.fingerprint;
        String token = random(32);
        long pendingExpiresAt = expiresAt + 300_000L;
        current.grant = new JSONObject().put("v", 2).put("state", "pending").put("serverId", serverId)
            .put("addresses", new org.json.JSONArray().put(address)).put("port", DesktopStandIn.PORT).put("pin", pin)
            .put("buildId", build).put("sessionId", sessionId).put("sessionHash", session.sessionHash)
            .put("requestId", current.requestId).put("deviceId", session.deviceId).put("deviceToken", token)
            .put("androidBrowserDeviceId", current.androidId).put("clientKeyFingerprint", current.fingerprint)
            .put("pendingExpiresAt", pendingExpiresAt).put("windowsConfirmationMac", mac(current, "confirm", "windows"))
            .put("receiptMac", b64(hmac(current.receipt, utf8("AltavanAI-Connect-grant-v2\n" + current.transcriptHash + "\n"
                + session.deviceId + "\n" + hex(sha(utf8(token))) + "\n" + pendingExpiresAt))));
        current.state = "granted";
        sessions.put(sessionId, session);
        devices.put(token, new DesktopStandIn.Device(session.deviceId, current.androidName));
        // The invitation is used up; the phone goes on with its pending connection.
        sessionId = null;
        advertise();
        show(current.androidName + " is connected and joins the household next.");
    }

    /** POST /_altavan/lan/connect/context: the granted phone binds its kitchen device to the session. */
    synchronized JSONObject context(JSONObject body, String fingerprint, DesktopStandIn.Device device) throws Exception {
        Set<String> keys = keys(body);
        keys.remove("householdId");
        if (!keys.equals(Set.of("v", "sessionId", "sessionHash", "nativeDeviceId", "androidBrowserDeviceId"))
                || body.getInt("v") != 2) {
            throw new Refused(409, "Invalid context.");
        }
        Session session = session(body.getString("sessionId"), fingerprint, device);
        if (!body.getString("sessionHash").equals(session.sessionHash) || !body.getString("nativeDeviceId").equals(device.id)
                || !body.getString("androidBrowserDeviceId").equals(session.androidId)) {
            throw new Refused(409, "The phone's context does not match its connection.");
        }
        session.contextAccepted = true;
        return new JSONObject().put("v", 2).put("state", "context-accepted").put("binding", binding(session));
    }

    /** GET /_altavan/lan/connect/household?sessionId=: this desktop's household, offered once the context is in. */
    synchronized JSONObject household(HttpExchange exchange, String fingerprint, DesktopStandIn.Device device) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        Session session = session(query == null ? "" : query.replaceFirst("^sessionId=", ""), fingerprint, device);
        if (!session.contextAccepted) return new JSONObject().put("v", 2).put("state", "waiting").put("binding", binding(session));
        show("Offered the household " + HOUSEHOLD + " to " + device.name + ".");
        return new JSONObject().put("v", 2).put("type", "household-offer").put("binding", binding(session))
            .put("householdId", householdId).put("householdName", HOUSEHOLD);
    }

    /** POST /_altavan/lan/connect/commit: the phone that joined the household makes its connection active. */
    synchronized JSONObject commit(JSONObject body, String fingerprint, DesktopStandIn.Device device) throws Exception {
        fields(body, "v", "sessionId", "sessionHash", "nativeDeviceId", "deviceId", "householdId", "commitId");
        Session session = session(body.getString("sessionId"), fingerprint, device);
        String commitId = UUID.fromString(body.getString("commitId")).toString();
        if (body.getInt("v") != 2 || !body.getString("sessionHash").equals(session.sessionHash)
                || !body.getString("nativeDeviceId").equals(device.id) || !body.getString("deviceId").equals(session.androidId)
                || !body.getString("householdId").equals(householdId) || !members.contains(device.id)
                || session.commitId != null && !session.commitId.equals(commitId)) {
            throw new Refused(409, "This phone has not joined this household.");
        }
        // The same commit again is answered the same, as the phone re-sends it.
        session.commitId = commitId;
        show(device.name + " joined the household " + HOUSEHOLD + ".");
        return new JSONObject().put("v", 2).put("state", "active").put("nativeDeviceId", device.id).put("commitId", commitId)
            .put("receipt", new JSONObject().put("sessionId", session.sessionId).put("sessionHash", session.sessionHash)
                .put("deviceId", session.androidId).put("householdId", householdId));
    }

    /** A connect route's answer from the request; a Refused becomes its status with what the desktop says. */
    interface Answer { JSONObject answer(JSONObject body, HttpExchange exchange, DesktopStandIn.Device device) throws Exception; }

    static DesktopStandIn.Route route(Answer answer) {
        return (exchange, device) -> {
            int status = 200;
            JSONObject reply;
            try {
                JSONObject body = exchange.getRequestMethod().equals("POST")
                    ? new JSONObject(new String(exchange.getRequestBody().readNBytes(16 * 1024), StandardCharsets.UTF_8)) : null;
                reply = answer.answer(body, exchange, device);
            } catch (Refused refused) {
                status = refused.status;
                reply = new JSONObject().put("ok", false).put("error", refused.getMessage());
            } catch (org.json.JSONException | IllegalArgumentException malformed) {
                status = 400;
                reply = new JSONObject().put("ok", false).put("error", "Malformed connection request.");
            }
            InternetStandIn.reply(exchange, status, "application/json", reply.toString());
        };
    }

    private Session session(String id, String fingerprint, DesktopStandIn.Device device) throws Refused {
        Session session = sessions.get(id);
        if (session == null || !session.deviceId.equals(device.id) || !session.fingerprint.equals(fingerprint)) {
            throw new Refused(403, "This phone has no connection with this session.");
        }
        return session;
    }

    private static JSONObject binding(Session session) throws Exception {
        return new JSONObject().put("sessionId", session.sessionId).put("sessionHash", session.sessionHash)
            .put("expectedJoiningDeviceId", session.androidId);
    }

    private Request current(JSONObject body, String state) throws Exception {
        if (!open() && (request == null || request.grant == null)) throw new Refused(410, "The invitation expired.");
        if (request == null || body.getInt("v") != 2 || !body.getString("requestId").equals(request.requestId)
                || !body.getString("sessionId").equals(request.grant != null ? request.grant.getString("sessionId") : sessionId)
                || state != null && !request.state.equals(state) || request.state.equals("cancelled")) {
            throw new Refused(409, "The phone's request is not the one in progress.");
        }
        return request;
    }

    private JSONObject reply(Request current, String state) throws Exception {
        return new JSONObject().put("v", 2).put("state", state).put("sessionId", sessionId)
            .put("requestId", current.requestId).put("expiresAt", expiresAt);
    }

    private boolean open() { return sessionId != null && System.currentTimeMillis() < expiresAt; }

    private static String mac(Request current, String purpose, String role) {
        return b64(hmac(current.confirmation, utf8("AltavanAI-Connect-" + purpose + "-v2\n" + role + "\n" + current.transcriptHash)));
    }

    /** Writes the DNS-SD service: the invitation's keys in its TXT while one is open. */
    private void advertise() {
        try {
            JSONObject txt = new JSONObject().put("connectVersion", "2").put("serverId", serverId).put("pin", pin)
                .put("friendlyName", NAME);
            if (sessionId != null) txt.put("sessionId", sessionId).put("expiresAt", Long.toString(expiresAt));
            if (sessionId != null && startRequested) txt.put("startRequested", "true");
            write("service", new JSONObject().put("name", "Altavan AI on " + NAME).put("host", address)
                .put("port", DesktopStandIn.PORT).put("txt", txt).toString());
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private void show(String screen) {
        System.out.println("Desktop shows: " + screen);
        write("screen", screen);
    }

    /** Writes a file of the data folder whole, so no reader sees half of it. */
    void write(String name, String text) {
        try {
            Path next = data.resolve(name + ".new");
            Files.writeString(next, text);
            Files.move(next, data.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The phone's certificate key, as the fingerprint the phone sends: hex SHA-256 of its SubjectPublicKeyInfo. */
    static String fingerprint(HttpExchange exchange) {
        try {
            return hex(sha(((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0].getPublicKey().getEncoded()));
        } catch (Exception none) {
            return "";
        }
    }

    private static void fields(JSONObject body, String... names) throws Refused {
        if (!keys(body).equals(Set.of(names))) throw new Refused(409, "Unexpected fields.");
    }

    private static Set<String> keys(JSONObject body) {
        Set<String> keys = new TreeSet<>();
        body.keys().forEachRemaining(keys::add);
        return keys;
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return b64(value);
    }

    static byte[] utf8(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    static String hex(byte[] value) { return HexFormat.of().formatHex(value); }

    static byte[] sha(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); }
        catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    static byte[] hmac(byte[] key, byte[] value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(value);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** RFC 5869 with SHA-256: extract with the salt, then expand with the info. */
    static byte[] hkdf(byte[] secret, byte[] salt, String info, int length) {
        byte[] key = hmac(salt, secret), block = new byte[0], out = new byte[length];
        for (int filled = 0, counter = 1; filled < length; counter++) {
            block = hmac(key, concat(block, utf8(info), new byte[] {(byte) counter}));
            System.arraycopy(block, 0, out, filled, Math.min(block.length, length - filled));
            filled += block.length;
        }
        return out;
    }

    static byte[] lines(String... values) { return utf8(String.join("\n", values) + "\n"); }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** Does what the desktop's user does (see above) and waits until it is done. */
    public static void user(String action) throws Exception {
        Path next = DATA.resolve("user.new");
        Files.writeString(next, action);
        Files.move(next, DATA.resolve("user"), StandardCopyOption.ATOMIC_MOVE);
        for (int i = 0; i < 200 && Files.exists(DATA.resolve("user")); i++) Thread.sleep(50);
        if (Files.exists(DATA.resolve("user"))) throw new IllegalStateException("The desktop did not take " + action);
    }

    /** What the desktop shows now. */
    public static String screen() throws Exception { return Files.readString(DATA.resolve("screen")); }
}
