/*
 * Handles three public lookup routes: barcode product lookup, YouTube metadata and recipe-page
 * import. Each request is first checked and rebuilt from only the fields the route allows, and any
 * failure becomes a 400. The rebuilt request then goes to ORIGIN over HTTPS, and its JSON reply is
 * passed back with the same status. Network, redirect or parse failures become a 503. serve
 * returns false only when the path is not one of the three routes, so the caller can try other
 * handlers.
 */
package com.altavan.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PublicKitchenMetadata {
  private static final String ORIGIN = "https://metadata.example";

  static boolean serve(LanHttpFraming.Request request, InputStream input, OutputStream output) throws Exception {
    URI target = new URI(request.target);
    String path = target.getPath();
    if (!Arrays.asList(
        "/api/product-lookup", "/api/youtube-metadata", "/api/import/recipe-page"
    ).contains(path)) return false;
    String upstream;
    byte[] body = null;
    try {
      Map<String, String> query = query(target.getRawQuery());
      if (path.equals("/api/product-lookup")) {
        if (!request.method.equals("GET") || request.length > 0 || request.chunked) {
          throw new IllegalArgumentException();
        }
        for (String name : query.keySet()) {
          if (!name.equals("gtin") && !name.equals("compare")) throw new IllegalArgumentException();
        }
        String gtin = query.get("gtin");
        String compare = query.get("compare");
        // A GTIN must be exactly 8, 12, 13 or 14 digits, so "012345678905" (12) passes and a
        // 10-digit code fails; compare may only be "0" or "1".
        if (gtin == null
            || !gtin.matches("(?:[0-9]{8}|[0-9]{12}|[0-9]{13}|[0-9]{14})")
            || (compare != null && !compare.matches("[01]"))
        ) {
          throw new IllegalArgumentException();
        }
        // The upstream query is rebuilt from the checked values, and compare is sent only when it
        // is "1", so "compare=0" is dropped.
        upstream = path + "?gtin=" + gtin + ("1".equals(compare) ? "&compare=1" : "");
      } else if (path.equals("/api/youtube-metadata")) {
        if (!request.method.equals("GET") || request.length > 0 || request.chunked
            || query.size() != 1 || !query.containsKey("url")) {
          throw new IllegalArgumentException();
        }
        String publicUrl = publicUrl(query.get("url"));
        String host = new URI(publicUrl).getHost().toLowerCase(Locale.ROOT);
        if (!Arrays.asList(
            "youtube.com", "www.youtube.com", "m.youtube.com",
            "music.youtube.com", "youtu.be", "www.youtu.be"
        ).contains(host)) {
          throw new IllegalArgumentException();
        }
        // The URL passes through publicUrl before encoding, so any fragment is already removed.
        upstream = path + "?url=" + URLEncoder.encode(publicUrl, "UTF-8");
      } else {
        if (!request.method.equals("POST") || !query.isEmpty()
            || request.length > 65536 || request.headers.get("content-type") == null
            || !request.headers.get("content-type").toLowerCase(Locale.ROOT).startsWith("application/json")) {
          throw new IllegalArgumentException();
        }
        // The body is read through readBounded with the same 65536 limit as the declared length
        // check.
        JSONObject incoming = new JSONObject(new String(NativeKitchenAssets.readBounded(request.body(input), 65536), StandardCharsets.UTF_8));
        // Any extra key or a non-string sourceUrl is rejected, so no other client field reaches
        // the upstream body, which is built fresh below.
        if (incoming.length() != 1 || !incoming.has("sourceUrl") || !(incoming.get("sourceUrl") instanceof String)) {
          throw new IllegalArgumentException();
        }
        JSONObject upstreamBody = new JSONObject();
        upstreamBody.put("sourceUrl", publicUrl(incoming.getString("sourceUrl")));
        body = upstreamBody.toString().getBytes(StandardCharsets.UTF_8);
        upstream = path;
      }
    } catch (Exception bad) {
      // Every exception in the block lands here, including URI syntax errors, JSON parse errors
      // and publicUrl rejections.
      NativeKitchenAssets.json(output, 400, "{\"ok\":false,\"error\":\"Use a valid public barcode, recipe-page link or YouTube link. Saved recipe text and account details are not sent to this service.\"}", request.method);
      return true;
    }
    HttpsURLConnection connection = null;
    try {
      // HttpURLConnection consults the default CookieHandler, so when one is installed the request
      // is refused rather than risk sending stored cookies.
      if (CookieHandler.getDefault() != null) throw new IOException("A public metadata request could not be isolated.");
      connection = (HttpsURLConnection) new URL(ORIGIN + upstream).openConnection();
      // Redirects are not followed; a 3xx reply is turned into an error below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(20000);
      connection.setRequestMethod(request.method);
      connection.setRequestProperty("Accept", "application/json");
      // Asking for identity encoding keeps the reply uncompressed for the byte limit and JSON
      // parse.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Fixed-length streaming sends the exact Content-Length and writes the body without
        // buffering it again.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream netOutput = connection.getOutputStream()) { netOutput.write(body); }
      }
      int code = connection.getResponseCode();
      // Only codes 200-299 and 400-599 go on; 1xx, 3xx and out-of-range codes all end as a 503.
      if (code >= 300 && code < 400 || code < 200 || code > 599) {
        throw new IOException("Public metadata redirect blocked.");
      }
      // For 4xx and 5xx the error stream carries the upstream's JSON error body, which is then
      // relayed with its own status.
      InputStream response = code >= 400
          ? connection.getErrorStream()
          : connection.getInputStream();
      if (response == null) throw new IOException("Missing metadata response.");
      JSONObject result;
      try (InputStream net = response) {
        // Parsing into a JSONObject and writing it out again means a reply that is not one JSON
        // object throws and becomes a 503.
        result = new JSONObject(new String(
            NativeKitchenAssets.readBounded(net, 16 * 1024 * 1024),
            StandardCharsets.UTF_8
        ));
      }
      NativeKitchenAssets.json(output, code, result.toString(), request.method);
    } catch (Exception unavailable) {
      NativeKitchenAssets.json(output, 503, "{\"ok\":false,\"error\":\"Public metadata is unavailable. Check the phone's Internet connection, or continue with the photo or saved recipe.\"}", request.method);
    } finally {
      // disconnect runs on every path once a connection was opened.
      if (connection != null) connection.disconnect();
    }
    return true;
  }

  /**
   * Splits the raw query into decoded name/value pairs. With limit -1 a trailing "&" yields an
   * empty item that fails the pair check. "a=" still gives a pair with an empty value. A repeated
   * name such as "gtin=1&gtin=2" is rejected.
   */
  private static Map<String, String> query(String raw) throws Exception {
    Map<String, String> result = new HashMap<>();
    if (raw == null || raw.isEmpty()) return result;
    for (String item : raw.split("&", -1)) {
      String[] pair = item.split("=", 2);
      if (pair.length != 2) throw new IllegalArgumentException();
      String name = URLDecoder.decode(pair[0], "UTF-8");
      String value = URLDecoder.decode(pair[1], "UTF-8");
      if (result.put(name, value) != null) throw new IllegalArgumentException();
    }
    return result;
  }

  static String publicUrl(String value) throws Exception {
    // The 4096 limit applies to the untrimmed input.
    if (value == null || value.length() > 4096) throw new IllegalArgumentException();
    String trimmed = value.trim();
    URI uri = new URI(trimmed);
    String host = uri.getHost();
    if (host == null || !host.contains(".") || !host.matches("[A-Za-z0-9.-]+")
        || host.matches("[0-9.]+") || host.toLowerCase(Locale.ROOT).endsWith(".local")
        || host.toLowerCase(Locale.ROOT).endsWith(".localhost")
        || uri.getRawUserInfo() != null
        || (uri.getPort() != -1 && uri.getPort() != 80 && uri.getPort() != 443)
        || !Arrays.asList("http", "https").contains(uri.getScheme())) {
      throw new IllegalArgumentException();
    }
    int fragment = trimmed.indexOf('#');
    return fragment < 0 ? trimmed : trimmed.substring(0, fragment);
  }
}
