/*
 * Stand-in for https://content.updates.example, the kitchen content-update feed, one host of the
 * internet stand-in. It serves what the signing step (ContentSigner publish) last wrote into its
 * data folder, read on each request, so a newer kitchen can be published while it runs:
 *   GET /updates/content/v1/android-kitchen/0.2.18/latest.json  content/latest.json, the newest
 *                                                                 signed envelope it was given
 *   GET /updates/content/v1/objects/<sha256>                     content/objects/<sha256>, the
 *                                                                 bytes of that kitchen file
 * Nothing published, or an object it does not hold, answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class ContentFeedHost implements HttpHandler {
    static final String FEED = "/updates/content/v1/android-kitchen/0.2.18/latest.json";
    static final String OBJECTS = "/updates/content/v1/objects/";
    private final Path content;

    ContentFeedHost(Path data) { content = data.resolve("content"); }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Path file = path.equals(FEED) ? content.resolve("latest.json")
            : path.matches(OBJECTS + "[0-9a-f]{64}") ? content.resolve("objects").resolve(path.substring(OBJECTS.length()))
            : null;
        if (!"GET".equals(exchange.getRequestMethod())) InternetStandIn.reply(exchange, 405, null, new byte[0]);
        else if (file == null || !Files.isRegularFile(file)) InternetStandIn.reply(exchange, 404, "application/json", "{\"error\":\"not published\"}");
        else InternetStandIn.reply(exchange, 200, file.equals(content.resolve("latest.json")) ? "application/json"
            : "application/octet-stream", Files.readAllBytes(file));
    }
}
