/*
 * Stand-in for the household's Windows desktop app, its LAN side: its own program, which stubs/up
 * runs inside the network namespace it makes, on a private address the app accepts (10.77.0.1).
 * It listens with TLS on port 33553 with a self-signed certificate made at start; its pin is the
 * lowercase hex SHA-256 of the certificate's SubjectPublicKeyInfo, as LanTls checks it. It asks
 * for a client certificate but does not require one. It shows a fresh pairing link, as the
 * desktop shows its connection code: printed, and written to <data folder>/link; a link is used
 * once and expires after ten minutes, and a new one replaces it then. Phones pair with the link's
 * one-time token and get a device id and token, which the authenticated routes then require in
 * X-Altavan-Lan-Token. The desktop's kitchen is the app's own signed baseline build; the app
 * release it offers is what AppRelease published into its data folder. Its automatic connection
 * side (discovery, invitations, the connect v2 handshake) is DesktopConnect. Every route is
 * registered in the constructor; answers are computed from the request and the device.
 *
 *   java standin.DesktopStandIn <address> <data folder> <content-update-baseline.json>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopStandIn {
    static final int PORT = 33553;
    static final long LINK_LIFETIME = TimeUnit.MINUTES.toMillis(10);

    /** A route's work; device is the paired phone for authenticated routes, null otherwise. */
    interface Route { void handle(HttpExchange exchange, Device device) throws Exception; }

    /** A paired phone. */
    static final class Device {
        final String id, name;
        Device(String id, String name) { this.id = id; this.name = name; }
    }

    private final String address, serverId = UUID.randomUUID().toString(), build, pin;
    private final String householdId = DesktopConnect.random(32).substring(0, 22);
    private final Path data;
    private final SSLContext tls;
    /** Keyed by "METHOD /path"; a "* /path" key takes any method on the path and its subpaths. */
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Set<String> members = ConcurrentHashMap.newKeySet();
    /** The automatic connection side: discovery, invitations, the connect v2 handshake. */
    private final DesktopConnect connect;
    private String pairToken;
    private long expiresAt;

    DesktopStandIn(String address, Path data, String build) throws Exception {
        this.address = address;
        this.data = data;
        this.build = build;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=Altavan AI desktop stand-in");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 30 * 86_400_000L), name,
            pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        pin = HostTools.sha256(pair.getPublic().getEncoded());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null);
        keys.setKeyEntry("desktop", pair.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, new char[0]);
        tls = SSLContext.getInstance("TLS");
        // Any phone certificate is taken here; the routes decide by the device token.
        tls.init(managers.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);

        routes.put("POST /_altavan/lan/pair", (exchange, none) -> pair(exchange));
        connect = new DesktopConnect(address, serverId, pin, build, householdId, data, devices, members);
        routes.put("GET /_altavan/lan/info", (exchange, none) -> reply(exchange, 200, info().put("connection", connect.connection(false))));
        routes.put("GET /_altavan/lan/connect/info", (exchange, none) -> reply(exchange, 200, info().put("connection", connect.connection(true))));
        routes.put("POST /_altavan/lan/connect/init", DesktopConnect.route((body, exchange, none) ->
            connect.init(body, DesktopConnect.fingerprint(exchange))));
        routes.put("POST /_altavan/lan/connect/request", DesktopConnect.route((body, exchange, none) -> connect.reveal(body)));
        for (String purpose : new String[] {"confirm", "status", "cancel"}) {
            routes.put("POST /_altavan/lan/connect/" + purpose, DesktopConnect.route((body, exchange, none) -> connect.control(purpose, body)));
        }
        routes.put("POST /_altavan/lan/connect/context", paired(DesktopConnect.route((body, exchange, device) ->
            connect.context(body, DesktopConnect.fingerprint(exchange), device))));
        routes.put("GET /_altavan/lan/connect/household", paired(DesktopConnect.route((body, exchange, device) ->
            connect.household(exchange, DesktopConnect.fingerprint(exchange), device))));
        routes.put("POST /_altavan/lan/connect/commit", paired(DesktopConnect.route((body, exchange, device) ->
            connect.commit(body, DesktopConnect.fingerprint(exchange), device))));
        routes.put("GET /api/app-version", paired((exchange, device) ->
            reply(exchange, 200, new JSONObject().put("buildId", build).put("serverTime", System.currentTimeMillis()))));
        routes.put("POST /api/household-sync", paired(this::householdSync));
        routes.put("* /api/import/recipe-source", paired(this::recipeImport));
        routes.put("* /api/import/recipe-timing-refresh", paired(this::recipeImport));
        routes.put("GET /api/ai-updates/manifest", paired(this::updateManifest));
        routes.put("GET /api/ai-updates/download/android", paired(this::updatePackage));
    }

    public static void main(String[] args) throws Exception {
        JSONObject envelope = new JSONObject(Files.readString(Path.of(args[2])));
        String build = new JSONObject(new String(Base64.getUrlDecoder().decode(envelope.getString("payload")),
            StandardCharsets.UTF_8)).getString("buildId");
        Files.createDirectories(Path.of(args[1]));
        new DesktopStandIn(args[0], Path.of(args[1]), build).start();
    }

    void start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), PORT), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override public void configure(HttpsParameters parameters) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                parameters.setSSLParameters(ssl);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                Route route = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
                if (route == null) reply(exchange, 404, new JSONObject().put("ok", false).put("error", "Not found."));
                else route.handle(exchange, null);
            } catch (Exception failure) {
                failure.printStackTrace();
            }
        });
        server.start();
        System.out.println("Desktop stand-in on " + address + ":" + PORT + ", server " + serverId + ", pin " + pin
            + ", build " + build);
        freshLink();
        connect.start();
        // A link nobody used is replaced once it expires, as the desktop renews its code.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            synchronized (this) { if (System.currentTimeMillis() >= expiresAt) freshLink(); }
        }, 30, 30, TimeUnit.SECONDS);
    }

    private Route route(String method, String path) {
        Route exact = routes.get(method + " " + path);
        if (exact != null) return exact;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String prefix = entry.getKey().substring(2);
            if (entry.getKey().startsWith("* ") && (path.equals(prefix) || path.startsWith(prefix + "/"))) return entry.getValue();
        }
        return null;
    }

    /** Lets a route through only with the token of a paired device. */
    private Route paired(Route route) {
        return (exchange, none) -> {
            String token = exchange.getRequestHeaders().getFirst("X-Altavan-Lan-Token");
            Device device = token == null ? null : devices.get(token);
            if (device == null) reply(exchange, 401, new JSONObject().put("ok", false)
                .put("error", "This phone is not paired with this computer."));
            else route.handle(exchange, device);
        };
    }

    /** Makes a new one-time pairing link and shows it. */
    private synchronized void freshLink() {
        try {
            pairToken = DesktopConnect.random(32);
            expiresAt = System.currentTimeMillis() + LINK_LIFETIME;
            JSONObject code = info().put("pairToken", pairToken).put("expiresAt", expiresAt);
            code.remove("connection");
            String link = "altavan-ai://connect?data=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(code.toString().getBytes(StandardCharsets.UTF_8));
            connect.write("link", link);
            System.out.println("Pairing link: " + link);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** POST /_altavan/lan/pair {"pairToken","deviceName"}: the link's token pairs one phone. */
    private void pair(HttpExchange exchange) throws Exception {
        JSONObject request = body(exchange);
        String name = request.optString("deviceName", "");
        Device device = null;
        String token = DesktopConnect.random(32);
        synchronized (this) {
            if (request.optString("pairToken", "").equals(pairToken) && System.currentTimeMillis() < expiresAt
                    && !name.isEmpty() && name.length() <= 80) {
                device = new Device(UUID.randomUUID().toString(), name);
                devices.put(token, device);
                freshLink();
            }
        }
        if (device == null) {
            reply(exchange, 403, new JSONObject().put("ok", false)
                .put("error", "This connection code is not valid any more. Create a new one."));
            return;
        }
        System.out.println("Paired " + name + " as device " + device.id);
        reply(exchange, 200, info().put("deviceId", device.id).put("deviceToken", token));
    }

    private JSONObject info() throws Exception {
        return new JSONObject().put("v", 1).put("serverId", serverId).put("addresses", new JSONArray().put(address))
            .put("port", PORT).put("pin", pin).put("buildId", build).put("connection", new JSONObject());
    }

    /** POST /api/household-sync {"action",…}: the household this desktop keeps and its members. */
    private void householdSync(HttpExchange exchange, Device device) throws Exception {
        JSONObject request = body(exchange);
        String action = request.optString("action", "");
        JSONObject answer = new JSONObject().put("ok", true).put("protocolVersion", 1).put("action", action)
            .put("deviceId", device.id);
        switch (action) {
            case "capabilities":
                answer.put("actions", new JSONArray().put("capabilities").put("join-household").put("resume-native-connection"))
                    .put("householdId", members.contains(device.id) ? householdId : JSONObject.NULL);
                break;
            case "join-household":
                members.add(device.id);
                answer.put("householdId", householdId).put("members", members.size());
                break;
            case "resume-native-connection":
                if (!members.contains(device.id) || !householdId.equals(request.optString("householdId"))) {
                    reply(exchange, 409, failure("not-a-member", "This phone has not joined this household."));
                    return;
                }
                answer.put("householdId", householdId);
                break;
            default:
                reply(exchange, 400, failure("unsupported-action", "This household action is not supported."));
                return;
        }
        reply(exchange, 200, answer);
    }

    /**
     * The recipe imports run the desktop's AI model, which can't be had here: this plain stand-in
     * answers with what it received, for whom.
     */
    private void recipeImport(HttpExchange exchange, Device device) throws Exception {
        byte[] received;
        try (InputStream input = exchange.getRequestBody()) { received = input.readAllBytes(); }
        reply(exchange, 200, new JSONObject().put("ok", true).put("route", exchange.getRequestURI().getPath())
            .put("method", exchange.getRequestMethod()).put("deviceId", device.id).put("bytes", received.length)
            .put("sha256", HostTools.sha256(received)));
    }

    /**
     * GET /api/ai-updates/manifest: the update manifest of the app release the packaging step
     * (AppRelease) last published into <data folder>/app-update; 404 while there is none.
     */
    private void updateManifest(HttpExchange exchange, Device device) throws Exception {
        JSONObject manifest = AppRelease.manifest(data);
        if (manifest == null) reply(exchange, 404, failure("no-update", "No app update is available here."));
        else reply(exchange, 200, manifest);
    }

    /** GET /api/ai-updates/download/android: that release's Android package. */
    private void updatePackage(HttpExchange exchange, Device device) throws Exception {
        Path apk = AppRelease.apk(data);
        if (apk == null) reply(exchange, 404, failure("no-update", "No app update is available here."));
        else InternetStandIn.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    }

    private static JSONObject failure(String code, String message) throws Exception {
        return new JSONObject().put("ok", false).put("protocolVersion", 1)
            .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            byte[] raw = input.readNBytes(32 * 1024 + 1);
            if (raw.length > 32 * 1024) throw new IOException("Request too large.");
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        InternetStandIn.reply(exchange, status, "application/json", body.toString());
    }

    /** The desktop's current pairing link, as stubs/up's run of it shows it. */
    public static String link() throws IOException {
        return Files.readString(DesktopConnect.DATA.resolve("link")).trim();
    }
}
