/*
 * Builds, vets and reads HTTPS requests for the public update feed. manifestUrl and apkUrl produce
 * the only two address shapes that allowed accepts. open checks the address, refuses to run while
 * a process-wide cookie handler is installed, and hands the connection to configure for fixed GET
 * settings and timeouts. Callers then use response to check status and headers before reading, and
 * readManifest to pull the body in chunks; on each pass, continued checks a cancellation flag and
 * a nanoTime deadline built with deadline or publicDeadline. Failures surface as InvalidResponse,
 * Unavailable, Expired or InterruptedException, and fallbackAllowed sorts them.
 */
package com.altavan.ai;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class NativeOnlineUpdates {

    static final String ORIGIN = "https://downloads.example";
    static final String FEED_PATH = "/updates/altavan-ai-update.json";
    /**
     * Timeouts are in milliseconds, as URLConnection expects; under the quick policy, configure
     * replaces the connect and status read values with 1500.
     */
    static final int CONNECT_TIMEOUT = 4000;
    static final int STATUS_READ_TIMEOUT = 4000;
    static final int DOWNLOAD_READ_TIMEOUT = 30000;
    /**
     * This is a hard cap on manifest body bytes, which readManifest enforces as the bytes arrive;
     * parseManifest separately passes its own limit of 32768 to ConnectJson.parse.
     */
    static final int MAX_MANIFEST = 65536;

    /**
     * Whole-operation budgets are in nanoseconds; deadline turns them into absolute deadlines, and
     * before compares against them.
     */
    static final long STATUS_BUDGET = java.util.concurrent.TimeUnit.SECONDS.toNanos(8);
    /**
     * This budget only takes effect through publicDeadline when the quick policy is on, and it can
     * only shorten a deadline, never extend it.
     */
    static final long PUBLIC_STATUS_BUDGET = java.util.concurrent.TimeUnit.SECONDS.toNanos(3);
    static final long INSTALL_CHECK_BUDGET = java.util.concurrent.TimeUnit.SECONDS.toNanos(25);
    static final long DOWNLOAD_BUDGET = java.util.concurrent.TimeUnit.MINUTES.toNanos(30);

    private NativeOnlineUpdates() {
    }

    static URL manifestUrl() throws Exception {
        return new URL(ORIGIN + FEED_PATH);
    }

    /**
     * The file name must be exactly the fixed prefix plus the version plus .apk, so version 1.2.3
     * only accepts the name ending in -1.2.3.apk and yields ORIGIN/updates/releases/1.2.3/<name>,
     * the same shape allowed accepts.
     */
    static URL apkUrl(String version, String fileName) throws Exception {
        if (!NativeUpdatePolicy.version(version)
                || !("Altavan-AI-Android-INDEPENDENT-DEVELOPMENT-" + version + ".apk")
                        .equals(fileName)) {
            throw new IllegalArgumentException("Invalid AI update filename.");
        }
        return new URL(ORIGIN + "/updates/releases/" + version + "/" + fileName);
    }

    /**
     * Accepts only HTTPS to the feed host on the default port, with no user info, query or
     * fragment, and then only the feed path or a release path. Both open and configure call it, so
     * a connection built elsewhere is still checked.
     */
    static boolean allowed(URL url) {
        if (url == null || !"https".equals(url.getProtocol())
                || !"downloads.example".equals(url.getHost()) || url.getPort() != -1
                || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
            return false;
        }
        String path = url.getPath();
        if (FEED_PATH.equals(path)) {
            return true;
        }
        String prefix = "/updates/releases/";
        if (!path.startsWith(prefix)) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so a path ending in a slash yields three
        // parts and is rejected. For /updates/releases/1.2.3/<name>, the parts are the version and
        // the name, which must match as in apkUrl.
        String[] parts = path.substring(prefix.length()).split("/", -1);
        return parts.length == 2 && NativeUpdatePolicy.version(parts[0])
                && ("Altavan-AI-Android-INDEPENDENT-DEVELOPMENT-" + parts[0] + ".apk")
                        .equals(parts[1]);
    }

    static HttpsURLConnection open(URL url, boolean download) throws Exception {
        return open(url, download, false);
    }

    static HttpsURLConnection open(URL url, boolean download, boolean quickPolicy)
            throws Exception {
        if (!allowed(url)) {
            throw new IllegalArgumentException("An unsupported public update address was blocked.");
        }
        // A default CookieHandler would attach and store cookies on this connection, so the
        // request is refused rather than run with shared cookie state.
        if (java.net.CookieHandler.getDefault() != null) {
            throw new InvalidResponse("The public update request could not be isolated.");
        }
        // The cast holds because allowed has already required the https scheme.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            // No client certificates; the platform's default trust applies.
            tls.init(new javax.net.ssl.KeyManager[0], null, null);
            // A fresh TLS context per connection replaces any process-wide default socket factory
            // for this request only.
            connection.setSSLSocketFactory(tls.getSocketFactory());
            configure(connection, download, quickPolicy);
            return connection;
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
    }

    static void configure(HttpsURLConnection connection, boolean download) throws Exception {
        configure(connection, download, false);
    }

    static void configure(
            HttpsURLConnection connection, boolean download, boolean quickPolicy
    ) throws Exception {
        // The address is checked again here because configure can also be called directly with a
        // connection the caller opened.
        if (!allowed(connection.getURL())) {
            throw new IllegalArgumentException("An unsupported public update address was blocked.");
        }
        // Redirects are not followed, so a 3xx reaches response, which rejects it, instead of
        // leading to an address allowed never saw.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(quickPolicy ? 1500 : CONNECT_TIMEOUT);
        // Downloads always get the 30 s read timeout, even under the quick policy; status reads
        // get 1500 ms under the quick policy or 4000 ms otherwise.
        connection.setReadTimeout(download
                ? DOWNLOAD_READ_TIMEOUT : (quickPolicy ? 1500 : STATUS_READ_TIMEOUT));
        connection.setRequestProperty("Accept", download
                ? "application/vnd.android.package-archive"
                : "application/json");
        // Asking for identity encoding lets response treat any other Content-Encoding as invalid,
        // and keeps Content-Length comparable to the byte caps.
        connection.setRequestProperty("Accept-Encoding", "identity");
    }

    /**
     * Signals a response that breaks the rules (a redirect, an encoding, a size or cookie
     * isolation), as distinct from Unavailable, which covers any other non-200 status.
     */
    static final class InvalidResponse extends java.io.IOException {
        InvalidResponse(String message) {
            super(message);
        }
    }

    static final class Unavailable extends java.io.IOException {
        Unavailable(String message) {
            super(message);
        }
    }

    /**
     * Call this after configure and before reading the body; getResponseCode sends the request. A
     * 3xx becomes InvalidResponse, any other non-200 becomes Unavailable, and only then are the
     * headers checked.
     */
    static void response(HttpsURLConnection connection, long maximumBytes) throws Exception {
        int code = connection.getResponseCode();
        if (code >= 300 && code < 400) {
            throw new InvalidResponse("A public update redirect was blocked.");
        }
        if (code != 200) {
            throw new Unavailable("The public AI update is not available right now.");
        }
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && !encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) {
            throw new InvalidResponse("The public update response has an unsupported encoding.");
        }
        String length = connection.getHeaderField("Content-Length");
        // The 1-to-18-digit pattern rejects signs and spaces and keeps parseLong from overflowing.
        // A missing header passes, so body readers still need their own cap, as readManifest has.
        // With maximumBytes 65536, a header of 70000 is rejected.
        if (length != null && (!length.matches("[0-9]{1,18}") || Long.parseLong(length) > maximumBytes)) {
            throw new InvalidResponse("The public update response is too large.");
        }
    }

    /**
     * Returns false for cancellation: InterruptedException, CancellationException, and any
     * InterruptedIOException other than a socket timeout or Expired. This keeps a cancel from
     * being masked by trying another source, while timeouts and other errors allow the fallback.
     */
    static boolean fallbackAllowed(Exception failure) {
        return !(failure instanceof InterruptedException)
                && !(failure instanceof java.util.concurrent.CancellationException)
                && (!(failure instanceof java.io.InterruptedIOException)
                || failure instanceof java.net.SocketTimeoutException
                || failure instanceof Expired);
    }

    /**
     * A present public code wins when it is not lower than the local one, so a tie goes to the
     * public code; a null public code never wins.
     */
    static boolean preferPublic(Integer publicCode, Integer localCode) {
        return publicCode != null && (localCode == null || publicCode >= localCode);
    }

    static Map<String, Object> parseManifest(byte[] body) throws Exception {
        return ConnectJson.parse(body, 32768);
    }

    static long deadline(long maximumNanos) {
        return System.nanoTime() + maximumNanos;
    }

    static long publicDeadline(long wholeDeadline, boolean quickPolicy) {
        // With 5 s left on the whole deadline, the quick policy gives min(5 s, now + 3 s), which
        // is 3 s; with 2 s left, the deadline stays at 2 s.
        return quickPolicy ? Math.min(wholeDeadline, deadline(PUBLIC_STATUS_BUDGET)) : wholeDeadline;
    }

    static boolean before(long deadline) {
        // Subtracting before comparing keeps the test correct even if nanoTime values wrap past
        // Long.MAX_VALUE.
        return System.nanoTime() - deadline < 0;
    }

    interface Continued {
        boolean current();
    }

    /**
     * Subclasses InterruptedIOException so it can pass through I/O-typed signatures;
     * fallbackAllowed still treats it as a timeout, not a cancel.
     */
    static final class Expired extends java.io.InterruptedIOException {
        Expired() {
            super("The update request timed out.");
        }
    }

    static void continued(
            Continued active, long deadline
    ) throws InterruptedException, java.io.InterruptedIOException {
        // Cancellation is checked before the deadline, so a cancelled caller sees
        // InterruptedException even when time has also run out. The thread's interrupt flag is
        // read, not cleared.
        if (!active.current() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("The update was cancelled.");
        }
        if (!before(deadline)) {
            throw new Expired();
        }
    }

    static byte[] readManifest(
            java.io.InputStream input, Continued active, long deadline
    ) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            // The check runs before every read, so each blocking read is bounded by the socket
            // read timeout and the loop as a whole by the deadline.
            continued(active, deadline);
            int read = input.read(buffer);
            if (read == -1) {
                break;
            }
            // A zero-length read is retried, and the next pass checks cancellation and the
            // deadline first.
            if (read == 0) {
                continue;
            }
            // The cap is checked before writing, so the buffer never holds more than MAX_MANIFEST
            // bytes; a body of exactly 65536 bytes is accepted.
            if (output.size() + read > MAX_MANIFEST) {
                throw new InvalidResponse("The public update manifest is too large.");
            }
            output.write(buffer, 0, read);
        }
        // A final check keeps a body that finished after the deadline or after a cancel from being
        // returned.
        continued(active, deadline);
        return output.toByteArray();
    }
}
