/*
 * Stand-in for the internet hosts the app names (see HOSTS in stubs/up): one HTTPS process on
 * 127.0.0.1:443, virtual-hosted by the Host header, with a certificate for all those names signed
 * by a CA that stubs/up makes at run time. The app's JVM resolves the names to 127.0.0.1 through
 * -Djdk.net.hosts.file and trusts the CA through -Djavax.net.ssl.trustStore. Each host answers
 * only the routes the app calls, with answers computed from the request; its handler is
 * registered in main. A host or route it does not know answers 404.
 *
 *   java standin.InternetStandIn <keystore.p12> <password> <data folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class InternetStandIn {
    private InternetStandIn() {}

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[2]);
        Map<String, HttpHandler> hosts = new LinkedHashMap<>();
        hosts.put("www.googleapis.com", new GoogleDriveHost());
        hosts.put("content.updates.example", new ContentFeedHost(data));
        OpenAiAuthHost openAiSignIn = new OpenAiAuthHost();
        hosts.put("auth.openai.com", openAiSignIn);
        hosts.put("api.openai.com", new OpenAiApiHost(openAiSignIn));
        hosts.put("generativelanguage.googleapis.com", new GeminiHost());
        hosts.put("api.anthropic.com", new AnthropicHost());
        PoeSignInHost poeSignIn = new PoeSignInHost(Path.of("src/main/assets/kitchen/poe-reader-client.json"));
        hosts.put("poe.com", poeSignIn);
        hosts.put("api.poe.com", new PoeApiHost(poeSignIn));
        hosts.put("metadata.example", new MetadataHost());
        hosts.put("downloads.example", new DownloadsHost(data));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { keys.load(input, args[1].toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
                HttpHandler handler = hosts.get(host);
                if (handler == null) reply(exchange, 404, "application/json", "{\"error\":\"unknown host\"}");
                else handler.handle(exchange);
            } catch (Exception failure) {
                failure.printStackTrace();
            }
        });
        server.start();
        System.out.println("Internet stand-in on 127.0.0.1:443 for " + hosts.keySet());
    }

    /** Sends a whole reply with its Content-Length. */
    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || status == 204;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
