/*
 * Sends HTTPS requests to a computer on the home network and returns the parsed JSON reply. Each
 * request is wrapped in a route whitelist, size limits and cancellation checks around every
 * blocking step. Open connections are tracked in a concurrent set, so close() on another thread
 * can disconnect them. After close(), every exchange fails with a cancellation IOException.
 */
package com.altavan.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class ConnectWire implements AutoCloseable {
  private volatile boolean closed;
  private final Set<HttpsURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Only the connect/info readiness probe may go out without identity, body or token, and it must
   * go without them. The other allowed routes are fixed paths, plus household with a 36-character
   * sessionId of hex digits and hyphens.
   */
  static void requestRoute(String path, ConnectClientIdentity identity, Map<String, Object> body, String token) {
    if (path.equals("/_altavan/lan/connect/info")) {
      if (identity != null || body != null || token != null) {
        throw new IllegalArgumentException("Readiness must not send credentials.");
      }
      return;
    }
    if (path.equals("/_altavan/lan/info") ||
        path.matches("/_altavan/lan/connect/(?:init|request|confirm|status|cancel|context|commit)") ||
        path.matches("/_altavan/lan/connect/household\\?sessionId=[0-9a-f-]{36}")) return;
    throw new IllegalArgumentException("Unsupported connection route.");
  }

  Map<String, Object> exchange(
      String address,
      String pin,
      ConnectClientIdentity identity,
      String path,
      Map<String, Object> body,
      String token,
      Current current)
      throws Exception {
    requestRoute(path, identity, body, token);
    HttpsURLConnection connection = null;
    // Cancellation is rechecked before opening, before and after opening the output stream, and
    // after reading the response code, because each of these can block. The finally block removes
    // and disconnects the connection in every case.
    try {
      if (closed || !current.valid()) throw new IOException("The connection was cancelled.");
      connection = LanTls.open(address, pin, path, identity);
      active.add(connection);
      connection.setConnectTimeout(4_000);
      connection.setReadTimeout(10_000);
      if (token != null) {
        // Checks that the token decodes to 32 bytes before it goes into a header.
        ConnectCrypto.decode(token, 32);
        connection.setRequestProperty("X-Altavan-Lan-Token", token);
      }
      // A request with a body is a POST capped at 16 KiB of UTF-8 JSON. Without a body, the
      // connection's default method is used.
      if (body != null) {
        byte[] bytes = ConnectCrypto.utf8(new JSONObject(body).toString());
        if (bytes.length > 16 * 1024) throw new IOException("The connection message is too large.");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        if (closed || !current.valid()) throw new IOException("The connection was cancelled.");
        try (OutputStream out = connection.getOutputStream()) {
          if (closed || !current.valid()) throw new IOException("The connection was cancelled.");
          out.write(bytes);
        }
      }
      int code = connection.getResponseCode();
      if (closed || !current.valid()) throw new IOException("The connection was cancelled.");
      // Both 200 and 202 count as success. 409, 403 and 410 get their own messages, and any other
      // code gets the generic one.
      if (code != 200 && code != 202) {
        throw new IOException(
            code == 409 ? "The computer's connection changed. Choose Connect again on either device." :
                code == 403 ? "The connection was refused. Choose Connect again on either device." :
                    code == 410 ?
                        "The connection invitation expired. Choose Connect again on either device." :
                        "Windows could not finish this connection. Your kitchen is kept.");
      }
      return readReply(connection.getInputStream(), () -> !closed && current.valid());
    } finally {
      if (connection != null) {
        active.remove(connection);
        connection.disconnect();
      }
    }
  }

  /**
   * Reads at most 16 KiB and rechecks cancellation after reading and again after parsing.
   */
  static Map<String, Object> readReply(InputStream input, Current current) throws Exception {
    byte[] bytes = NativeKitchenAssets.readBounded(input, 16 * 1024);
    if (!current.valid()) throw new IOException("The connection was cancelled.");
    Map<String, Object> value = ConnectJson.parse(bytes);
    if (!current.valid()) throw new IOException("The connection was cancelled.");
    return value;
  }

  interface Current {
    boolean valid();
  }

  @Override
  public void close() {
    // closed is volatile, so exchange sees it at its next check. The connections still in use are
    // disconnected and the set is emptied.
    closed = true;
    for (HttpsURLConnection connection : active) connection.disconnect();
    active.clear();
  }
}
