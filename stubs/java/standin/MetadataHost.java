/*
 * Stand-in for https://metadata.example, the public metadata service the app's loopback proxy
 * relays the kitchen's three lookups to (PublicKitchenMetadata). It has no product catalogue,
 * video site or recipe reader behind it, so each answer is computed from the request alone:
 * product-lookup checks the GTIN's GS1 check digit (a wrong one is an unknown product, 404),
 * youtube-metadata takes the video id from the link, and import/recipe-page answers with the
 * page's site. Only these three routes exist (404 otherwise); a malformed request gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

final class MetadataHost implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = HostTools.query(exchange);
            if (method.equals("GET") && path.equals("/api/product-lookup")) {
                String gtin = query.get("gtin");
                if (!gtin.matches("[0-9]{8,14}")) throw new IllegalArgumentException();
                // GS1: from the right, the digits before the check digit weigh 3, 1, 3, …
                int sum = 0;
                for (int i = gtin.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) sum += (gtin.charAt(i) - '0') * weight;
                if ((10 - sum % 10) % 10 != gtin.charAt(gtin.length() - 1) - '0') {
                    status = 404;
                    answer = new JSONObject().put("ok", false).put("error", "No product has this barcode.");
                } else {
                    answer = new JSONObject().put("ok", true).put("gtin", gtin).put("compare", "1".equals(query.get("compare")));
                }
            } else if (method.equals("GET") && path.equals("/api/youtube-metadata")) {
                URI video = new URI(query.get("url"));
                String id = video.getHost().endsWith("youtu.be") ? video.getPath().substring(1)
                    : HostTools.form(video.getRawQuery()).get("v");
                if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException();
                answer = new JSONObject().put("ok", true).put("videoId", id).put("url", query.get("url"))
                    .put("thumbnailUrl", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
            } else if (method.equals("POST") && path.equals("/api/import/recipe-page")) {
                JSONObject body = new JSONObject(HostTools.body(exchange));
                URI page = new URI(body.getString("sourceUrl"));
                answer = new JSONObject().put("ok", true).put("sourceUrl", body.getString("sourceUrl")).put("site", page.getHost());
            } else {
                status = 404;
                answer = new JSONObject().put("ok", false).put("error", "No such route.");
            }
        } catch (Exception malformed) {
            status = 400;
            answer = new JSONObject();
            try { answer.put("ok", false).put("error", "The request is not valid."); } catch (Exception ignored) { }
        }
        InternetStandIn.reply(exchange, status, "application/json", answer.toString());
    }
}
