/*
 * Builds and opens the only HTTPS requests the content updater makes: a fixed manifest path, and
 * object paths named by a 64-character lowercase hex SHA-256. Every connection must pass allowed()
 * before it is opened. It then gets its own TLS context, no redirects, no caching, identity
 * encoding and timeouts chosen by request kind, and response() passes status checks on to the
 * shared update code.
 */
package com.altavan.ai;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

final class NativeContentTransport {
    static final String FEED = "/updates/content/v1/android-kitchen/0.2.18/latest.json";
    static final String OBJECTS = "/updates/content/v1/objects/";
    static URL manifestUrl() throws Exception { return new URL("https://content.updates.example" + FEED); }
    static URL objectUrl(String sha256) throws Exception {
        // Only exactly 64 lowercase hex characters pass, so an uppercase or shortened hash is
        // rejected before any URL is built.
        if (!sha256.matches("[0-9a-f]{64}")) throw NativeContentManifest.invalid();
        return new URL("https://content.updates.example" + OBJECTS + sha256);
    }
    /**
     * A URL with an explicit port fails even if it is the default one, because getPort() returns
     * 443 rather than -1 when ":443" is written.
     */
    static boolean allowed(URL url) {
        return url != null && "https".equals(url.getProtocol()) &&
                "content.updates.example".equals(url.getHost()) && url.getPort() == -1 &&
                url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null &&
                (url.getPath().equals(FEED) || url.getPath().matches("/updates/content/v1/objects/[0-9a-f]{64}"));
    }
    static HttpsURLConnection open(URL url, boolean blob) throws Exception {
        if (!allowed(url)) throw NativeContentManifest.invalid();
        // Refuse to send the request while a process-wide cookie handler is installed.
        if (CookieHandler.getDefault() != null) throw new IOException("The public content request could not be isolated.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // An empty key manager array means no client certificate is offered, and the null
            // arguments select the default trust managers and random source.
            ssl.init(new KeyManager[0], null, null);
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            // Redirects are not followed, so the response must come from the exact path that
            // allowed() approved.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false); connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            // Object requests must connect within 4 s and the manifest within 15 s, and both allow
            // 30 s between reads.
            connection.setConnectTimeout(blob ? 4_000 : NativeContentMetadata.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(NativeContentMetadata.READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept",
                    blob ? "application/octet-stream" : "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            return connection;
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
    }
    static void response(HttpsURLConnection connection, long max) throws Exception {
        NativeOnlineUpdates.response(connection, max);
    }
    private NativeContentTransport() {}
}
