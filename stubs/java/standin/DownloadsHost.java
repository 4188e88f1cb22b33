/*
 * Stand-in for https://downloads.example, the app's public update feed, one host of the internet
 * stand-in. It offers the release the packaging step (AppRelease) last published into its data
 * folder, read on each request:
 *   GET /updates/altavan-ai-update.json     the update manifest built from that release's files
 *   GET /updates/releases/<v>/<file name>   the release's Android package the manifest names
 * Nothing published, or another path, answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

final class DownloadsHost implements HttpHandler {
    static final String FEED = "/updates/altavan-ai-update.json";
    private final Path data;

    DownloadsHost(Path data) { this.data = data; }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            JSONObject manifest = AppRelease.manifest(data);
            Path apk = AppRelease.apk(data);
            if (!"GET".equals(exchange.getRequestMethod())) InternetStandIn.reply(exchange, 405, null, new byte[0]);
            else if (manifest != null && path.equals(FEED)) InternetStandIn.reply(exchange, 200, "application/json", manifest.toString());
            else if (manifest != null && path.equals("/updates/releases/" + manifest.getString("nativeVersion") + "/"
                    + apk.getFileName())) InternetStandIn.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            else InternetStandIn.reply(exchange, 404, "application/json", "{\"error\":\"not published\"}");
        } catch (Exception failure) {
            throw new IOException(failure);
        }
    }
}
