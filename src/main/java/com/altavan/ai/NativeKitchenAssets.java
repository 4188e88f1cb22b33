/*
 * Verifies a bundled web app against its JSON manifest and then serves its files over a local HTTP
 * connection. Construction checks the schema and build id, validates every entry's path and
 * metadata, and hashes each distinct file, so any mismatch fails the load. obtain keeps one
 * instance per process after the first load that succeeds. If a load fails, nothing is installed,
 * so a later call tries again. serve maps request paths to entries and to a few built-in
 * endpoints, and writes raw HTTP/1.1 responses through the same header writer that json and empty
 * use.
 */
package com.altavan.ai;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

final class NativeKitchenAssets {
  /**
   * volatile lets the unlocked read in obtain see an instance that was fully built and published
   * inside the lock.
   */
  private static volatile NativeKitchenAssets installed;
  private final AssetManager assets;
  private final File snapshot;
  private final JSONObject release;
  private final Map<String, Entry> entries = new HashMap<>();
  /**
   * Set once, after every file is verified. It is null when the entry is absent or fails any
   * check.
   */
  private final String poeReaderClientId;

  static NativeKitchenAssets obtain(AssetManager assets) throws Exception {
    NativeKitchenAssets current = installed;
    if (current != null) return current;
    synchronized (NativeKitchenAssets.class) {
      // Checked again inside the lock so that two callers racing on the first use build only one
      // instance.
      if (installed == null) {
        try {
          installed = new NativeKitchenAssets(assets);
        } catch (Exception error) {
          // Any load failure becomes one user-facing IOException. installed stays null.
          throw new IOException("Some installed kitchen files are missing or damaged. Install the matching AI update; your saved kitchen is kept.", error);
        }
      }
      return installed;
    }
  }

  NativeKitchenAssets(AssetManager assets) throws Exception {
    // Reads straight from the app's assets (snapshot is null) and requires this fixed build id.
    this(assets, bundledManifest(assets), null, BuildConfig.EXPECTED_WEB_BUILD);
  }

  private static JSONObject bundledManifest(AssetManager assets) throws Exception {
    try (InputStream input = assets.open("kitchen/manifest.json")) {
      // readBounded caps the manifest at 4_194_304 bytes before parsing, so an oversized file
      // throws instead of being buffered whole.
      return new JSONObject(new String(readBounded(input, 4_194_304), StandardCharsets.UTF_8));
    }
  }

  NativeKitchenAssets(
      AssetManager assets,
      JSONObject manifest,
      File snapshot,
      String expectedBuildId) throws Exception {
    this.assets = assets;
    this.snapshot = snapshot;
    // Both the top-level buildId and the one inside release must equal the expected id.
    if (manifest.getInt("schemaVersion") != 1 || !expectedBuildId.equals(manifest.getString("buildId")))
      throw new IOException("The installed kitchen files do not match this app.");
    release = manifest.getJSONObject("release");
    if (!expectedBuildId.equals(release.getString("buildId")))
      throw new IOException("The installed kitchen release does not match.");
    JSONObject manifestEntries = manifest.getJSONObject("entries");
    if (manifestEntries.length() > 20000) throw new IOException("Installed kitchen manifest is too large.");
    Iterator<String> keys = manifestEntries.keys();
    while (keys.hasNext()) {
      String url = keys.next();
      // URL keys must start with a single slash, stay out of /api/, and contain no backslash or
      // ".." segment. For example, "/a/../b" and "//host/x" are both rejected.
      if (!url.startsWith("/") || url.startsWith("/api/") || url.startsWith("//") || url.contains("/../") ||
          url.endsWith("/..") || url.indexOf('\\') >= 0)
        throw new IOException("Invalid installed kitchen path.");
      entries.put(url, new Entry(manifestEntries.getJSONObject(url)));
    }
    // These pages are what serve normalizes trailing slashes for, so the load fails without them.
    for (String required : new String[]{"/", "/framework", "/openrouter/callback", "/privacy"})
      if (!entries.containsKey(required))
        throw new IOException("The installed kitchen is missing a required page.");
    Set<String> verified = new HashSet<>();
    byte[] scratch = new byte[32768];
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (Entry entry : entries.values()) {
      // URLs that share the same asset, hash and size are hashed only once. The digest and the 32
      // KiB buffer are reused across files, which works because digest() resets the MessageDigest.
      if (verified.add(entry.asset + "|" + entry.hash + "|" + entry.bytes))
        verify(entry, digest, scratch);
    }
    poeReaderClientId = readPoeClientId();
  }

  String poeReaderClientId() { return poeReaderClientId; }

  private String readPoeClientId() {
    // Reads the file again here, apart from verify, so its size and hash are checked once more on
    // this read.
    Entry entry = entries.get("/poe-reader-client.json");
    if (entry == null || entry.bytes > 2048) return null;
    try (InputStream input = open(entry.asset)) {
      byte[] body = UserAiData.read(input, 2048, new UserAiTransport.Cancellation(5000L));
      if (body.length != entry.bytes || !entry.hash.equals(ConnectCrypto.hex(
          MessageDigest.getInstance("SHA-256").digest(body)))) return null;
      Map<String, Object> client = UserAiData.parse(body, 2048);
      UserAiJson.fields(client, "clientId");
      String value = UserAiData.str(client, "clientId");
      // Any parse, hash or validation failure ends in null rather than an exception.
      return PoeReader.validClientId(value) ? value : null;
    } catch (Exception rejected) { return null; }
  }

  private InputStream open(String asset) throws IOException {
    // Reads from the snapshot directory when one is given, otherwise from the assets under
    // "kitchen/".
    return snapshot == null ? assets.open("kitchen/" + asset) : new FileInputStream(new File(snapshot, asset));
  }

  private void verify(Entry entry, MessageDigest digest, byte[] scratch) throws Exception {
    long count = 0;
    try (InputStream input = open(entry.asset)) {
      int read;
      while ((read = input.read(scratch)) != -1) {
        count += read;
        // Stops as soon as the running count passes the declared size, so an oversized file is
        // never read to its end.
        if (count > entry.bytes) throw new IOException("An installed kitchen file has the wrong size.");
        digest.update(scratch, 0, read);
      }
    }
    // A file that is too short also fails here, since count must equal bytes exactly.
    if (count != entry.bytes || !entry.hash.equals(ConnectCrypto.hex(digest.digest())))
      throw new IOException("An installed kitchen file could not be verified.");
  }

  boolean serve(LanHttpFraming.Request request, OutputStream output) throws Exception {
    // URI.getPath drops the query and decodes percent escapes before the lookup.
    String path = new URI(request.target).getPath();
    // Only these three pages accept a trailing slash: "/privacy/" is served as "/privacy".
    if (path.equals("/framework/") || path.equals("/privacy/") || path.equals("/openrouter/callback/"))
      path = path.substring(0, path.length() - 1);
    if ("/__native-content-reset".equals(path)) {
      if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
        json(output, 405, "{\"ok\":false,\"error\":\"Use GET for the app-shell reset page.\"}", request.method);
        return true;
      }
      // Fixed minimal HTML shell, sent uncached. HEAD gets the same headers with no body.
      byte[] body = "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>Altavan AI</title>"
          .getBytes(StandardCharsets.UTF_8);
      headers(output, 200, "text/html; charset=utf-8", body.length, "no-store", "");
      if (!request.method.equals("HEAD")) output.write(body);
      output.flush();
      return true;
    }
    if ("/api/app-version".equals(path)) {
      if (!request.method.equals("GET") && !request.method.equals("HEAD") && !request.method.equals("OPTIONS")) {
        json(output, 405, "{\"ok\":false,\"error\":\"Use GET for the installed app version.\"}", request.method);
        return true;
      }
      if (request.method.equals("OPTIONS")) { empty(output, 204); return true; }
      // Copies release so that adding serverTime never changes the stored manifest object.
      JSONObject response = new JSONObject(release.toString());
      // Built for each request because SimpleDateFormat is not thread-safe. The output is UTC with
      // milliseconds.
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      iso.setTimeZone(TimeZone.getTimeZone("UTC"));
      response.put("serverTime", iso.format(new Date()));
      json(output, 200, response.toString(), request.method);
      return true;
    }
    if ("/api/runtime-cache-reset".equals(path)) {
      if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
        // Among non-GET methods, only a POST carrying this exact header value gets 204. Every
        // other method gets 400, while GET and HEAD get {"ok":true}.
        if (request.method.equals("POST") && "ERASE THIS DEVICE".equals(request.headers.get("x-altavan-erase"))) {
          empty(output, 204);
          return true;
        }
        json(output, 400, "{\"ok\":false,\"error\":\"Device erase confirmation is required.\"}", request.method);
        return true;
      }
      json(output, 200, "{\"ok\":true}", request.method);
      return true;
    }
    Entry entry = entries.get(path);
    // false tells the caller this path is not handled here.
    if (entry == null) return false;
    if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
      json(output, 405, "{\"ok\":false,\"error\":\"Installed kitchen files are read only.\"}", request.method);
      return true;
    }
    // Rules are checked in order, so /sw.js is matched before the HTML rule. For example,
    // "/_next/static/a.js" with mime "text/javascript" gets the one-year immutable policy, while
    // any text/html page gets no-store.
    String cache = path.equals("/sw.js") ? "public, max-age=0, must-revalidate" :
        entry.mime.startsWith("text/html") ? "no-store" :
        path.startsWith("/_next/static/") ? "public, max-age=31536000, immutable" : "no-cache";
    headers(output, 200, entry.mime, entry.bytes, cache,
        path.equals("/sw.js") ? "Service-Worker-Allowed: /\r\n" : "");
    if (!request.method.equals("HEAD"))
      try (InputStream input = open(entry.asset)) { LanHttpFraming.copy(input, output, entry.bytes); }
    output.flush();
    return true;
  }

  static byte[] readBounded(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream merged = new ByteArrayOutputStream();
    byte[] scratch = new byte[32768];
    int read;
    while ((read = input.read(scratch)) != -1) {
      // Checked before writing, so with maximum 4_194_304 a read that would make 4_194_305 bytes
      // throws.
      if (merged.size() + read > maximum) throw new IOException("Request or response is too large.");
      merged.write(scratch, 0, read);
    }
    return merged.toByteArray();
  }

  static void json(OutputStream output, int status, String body, String method) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    headers(output, status, "application/json; charset=utf-8", bytes.length, "no-store");
    // HEAD still receives the Content-Length of the body it omits.
    if (!method.equals("HEAD")) output.write(bytes);
    output.flush();
  }

  static void empty(OutputStream output, int status) throws IOException {
    // Content-Length is 0 and no body is written. This is used with 204 and similar statuses.
    headers(output, status, "application/json; charset=utf-8", 0, "no-store");
    output.flush();
  }

  static void headers(OutputStream output, int status, String type, long length, String cache)
      throws IOException {
    headers(output, status, type, length, cache, "");
  }

  private static void headers(
      OutputStream output,
      int status,
      String type,
      long length,
      String cache,
      String extra) throws IOException {
    // Only 200 and 204 get a standard reason phrase. Every other status uses the generic "App
    // response".
    String reason = status == 200 ? "OK" : status == 204 ? "No Content" : "App response";
    // Connection: close means each response ends its connection. extra must end in CRLF when it is
    // not empty, and the final CRLF ends the header block. ISO-8859-1 maps each char to one byte.
    output.write((
        "HTTP/1.1 " + status + " " + reason + "\r\n" +
        "Connection: close\r\n" +
        "Content-Type: " + type + "\r\n" +
        "Content-Length: " + length + "\r\n" +
        "Cache-Control: " + cache + "\r\n" +
        "X-Content-Type-Options: nosniff\r\n" +
        "Referrer-Policy: strict-origin-when-cross-origin\r\n" +
        "X-Frame-Options: SAMEORIGIN\r\n" +
        "Content-Security-Policy: base-uri 'self'; form-action 'self'; frame-ancestors 'self'; object-src 'none'; connect-src 'self' https://openrouter.ai\r\n" +
        "Permissions-Policy: geolocation=(), payment=(), usb=(), browsing-topics=()\r\n" +
        extra + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * One manifest file record: where its bytes live, how they are typed, and the size and lowercase
   * SHA-256 hex they must match.
   */
  private static final class Entry {
    final String asset, mime, hash;
    final long bytes;

    Entry(JSONObject item) throws Exception {
      asset = item.getString("asset");
      mime = item.getString("mimeType");
      hash = item.getString("sha256");
      bytes = item.getLong("bytes");
      // Assets must be relative, at most 1024 chars, and at most 128 MiB. The mime must be a bare
      // type with an optional "; charset=" suffix.
      if (asset.isEmpty() || asset.length() > 1024 || asset.startsWith("/") || asset.indexOf('\\') >= 0 ||
          !hash.matches("[0-9a-f]{64}") || bytes < 0 || bytes > 134_217_728 ||
          !mime.matches("[A-Za-z0-9.+/-]+(?:; charset=[A-Za-z0-9-]+)?"))
        throw new IOException("Invalid installed kitchen file manifest.");
      // The -1 limit keeps trailing empty parts, so "a/", "a//b", "./x" and "x/.." all fail.
      for (String part : asset.split("/", -1))
        if (part.isEmpty() || part.equals(".") || part.equals(".."))
          throw new IOException("Invalid installed kitchen file path.");
      for (int index = 0; index < asset.length(); index++) {
        char character = asset.charAt(index);
        // Rejects control characters, including DEL.
        if (character < 0x20 || character == 0x7f) throw new IOException("Invalid installed kitchen file path.");
      }
    }
  }
}
