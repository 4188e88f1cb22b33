/*
 * Serves the local photo-reading HTTP path. serve checks the path, headers and method, reads an
 * optional operationId query and, for POST, a size-capped JSON body, then passes them to
 * DriveReaderJobs.handle and writes the reply as JSON. The parsing flag lets only one POST be read
 * and handled at a time; a second one gets "reading-busy" at once instead of waiting. Raw body
 * bytes are zeroed after parsing, and read zeroes its own buffers on every exit.
 */
package com.altavan.ai;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class DriveReaderEndpoint {
  private final DriveReaderJobs jobs;
  /**
   * Set while a POST is being read and handled, and cleared in serve's finally only by the call
   * that set it.
   */
  private final AtomicBoolean parsing = new AtomicBoolean();

  DriveReaderEndpoint(DriveReaderJobs jobs) { this.jobs = jobs; }
  void eraseLocal() throws Exception { jobs.eraseLocal(); }

  /**
   * Requires the drive-reader header to be exactly "1", then runs the Ask AI check on a copy with
   * the user-ai flag added, so the caller's header map is never changed.
   */
  static boolean authorized(Map<String, String> headers, String method) {
    if (!"1".equals(headers.get("x-altavan-drive-reader"))) return false;
    Map<String, String> copy = new LinkedHashMap<>(headers);
    copy.put("x-altavan-user-ai", "1");
    // Drive Reader requests reuse the Ask AI authorization checks.
    return UserAiAccounts.authorized(copy, method);
  }

  boolean serve(LanHttpFraming.Request request, InputStream input, OutputStream output) throws Exception {
    URI uri = new URI(request.target);
    // Returning false means this request was not handled here; every request on this path is
    // answered below and returns true.
    if (!"/api/user-ai/drive-reader".equals(uri.getPath())) return false;
    // The raw path must match as well, so a percent-encoded form that only decodes to this path
    // gets 403.
    if (!uri.getRawPath().equals("/api/user-ai/drive-reader") || !authorized(request.headers, request.method)
        || !Arrays.asList("GET", "POST").contains(request.method)) {
      NativeKitchenAssets.json(output, 403, UserAiData.json(failure(
          "local-app-required", "Google photo reading belongs to the installed Altavan app.")), request.method);
      return true;
    }
    boolean claimedParser = false;
    Map<String, Object> response;
    try {
      String operation = null;
      String query = uri.getRawQuery();
      try {
        if (query != null) {
          // Only GET may carry a query, and only as exactly operationId plus 36 hex or dash
          // characters; uuid then also requires the dashes in place, a version digit of 1 to 5 and
          // a variant of 8, 9, a or b.
          if (!request.method.equals("GET") || !query.matches("operationId=[a-f0-9-]{36}")) {
            throw new IllegalArgumentException();
          }
          operation = query.substring("operationId=".length());
          if (!DriveReaderInputs.uuid(operation)) throw new IllegalArgumentException();
        }
        Map<String, Object> body = UserAiData.map();
        if (request.method.equals("POST")) {
          // compareAndSet claims the flag in one step; a losing POST is answered here with
          // claimedParser still false, so the finally block does not clear the winner's flag.
          if (!parsing.compareAndSet(false, true)) {
            NativeKitchenAssets.json(output, 200, UserAiData.json(failure(
                "reading-busy", "Please wait \u2014 another photo request is being prepared.")), request.method);
            return true;
          }
          claimedParser = true;
          String type = request.headers.get("content-type");
          // The content type is matched case-insensitively as JSON with an optional UTF-8 charset,
          // and a declared length over MAX_BODY is refused before reading. Chunked bodies pass -1
          // so read enforces the cap while reading.
          if (type == null || !type.toLowerCase(Locale.ROOT)
              .matches("application/json(;\\s*charset=utf-8)?") || request.length > DriveReaderInputs.MAX_BODY) {
            throw new IllegalArgumentException();
          }
          byte[] raw = read(request.body(input), DriveReaderInputs.MAX_BODY,
              request.chunked ? -1 : request.length);
          // raw is zeroed whether parse succeeds or throws.
          try { body = UserAiData.parse(raw, DriveReaderInputs.MAX_BODY); }
          finally { Arrays.fill(raw, (byte) 0); }
        }
        // An erase-local action without the confirmation header is refused with 403 before jobs
        // sees it.
        if ("erase-local".equals(body.get("action")) && !"1".equals(request.headers.get(
            "x-altavan-confirm-device-erasure"))) {
          NativeKitchenAssets.json(output, 403, UserAiData.json(failure(
              "device-erasure-confirmation-required",
              "Confirm erasing this device before removing its private reading records.")), request.method);
          return true;
        }
        response = jobs.handle(request.method, body, operation);
      } catch (IllegalArgumentException bad) {
        response = failure("invalid-input", "Choose up to eight JPEG or PNG photos and try again. Your originals are kept.");
      } catch (Exception error) {
        // Other failures, including a wrong-length body from read, return the jobs.snapshot(null)
        // state marked ok false with a reading-unavailable error.
        response = jobs.snapshot(null);
        response.put("ok", false);
        response.put("error", UserAiData.map("code", "reading-unavailable", "message",
            "The current reading needs attention. Save its text, finish its cleanup or reconnect Google before trying another photo."));
      }
    } finally { if (claimedParser) parsing.set(false); }
    // Handled outcomes, failures included, use status 200; the ok field tells them apart.
    NativeKitchenAssets.json(output, 200, UserAiData.json(response), request.method);
    return true;
  }

  private static Map<String, Object> failure(String code, String message) {
    return UserAiData.map("ok", false, "protocolVersion", 1,
        "supported", true, "error", UserAiData.map("code", code, "message", message));
  }

  /**
   * With exact at or above zero, reads exactly that many bytes and then requires end of stream; a
   * short or over-long body throws EOFException, which serve reports as reading-unavailable.
   */
  private static byte[] read(InputStream stream, int max, long exact) throws Exception {
    if (exact >= 0) {
      if (exact > max) throw new IllegalArgumentException();
      byte[] out = new byte[(int) exact];
      boolean done = false; int at = 0;
      try {
        while (at < out.length) {
          int n = stream.read(out, at, out.length - at);
          if (n == -1) break;
          at += n;
        }
        if (at != out.length || stream.read() != -1) throw new EOFException();
        done = true; return out;
      } finally { if (!done) Arrays.fill(out, (byte) 0); }
    }
    // Without a length, fills 32 KiB buffers until one comes back short; 70,000 bytes gives 32768,
    // 32768 and 4464, the last copied down to its length.
    List<byte[]> chunks = new ArrayList<>(); int total = 0;
    try {
      while (true) {
        byte[] buffer = new byte[32 * 1024];
        int at = 0;
        while (at < buffer.length) {
          int n = stream.read(buffer, at, buffer.length - at);
          if (n == -1) break;
          at += n;
        }
        // The cap is checked before the buffer is kept, so an oversized body is zeroed and
        // rejected as invalid input.
        if (total + at > max) { Arrays.fill(buffer, (byte) 0); throw new IllegalArgumentException(); }
        if (at > 0) { chunks.add(at == buffer.length ? buffer : Arrays.copyOf(buffer, at)); total += at; }
        if (at < buffer.length) {
          // Only the joined copy is returned; the finally block zeroes every chunk.
          Arrays.fill(buffer, (byte) 0); byte[] out = new byte[total]; int position = 0;
          for (byte[] part : chunks) { System.arraycopy(part, 0, out, position, part.length); position += part.length; }
          return out;
        }
      }
    } finally { for (byte[] part : chunks) Arrays.fill(part, (byte) 0); }
  }
}
