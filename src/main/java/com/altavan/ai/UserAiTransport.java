/*
 * Sends HTTPS requests to a fixed set of AI service addresses and returns the status, a
 * size-capped body and a few chosen headers. request checks a URL against allowed,
 * requestDiscovered checks it with UserAiOAuth.validMetadataAddress, and requestPoe builds its URL
 * and headers from a PoeEndpoint; all three end in perform. perform configures the connection,
 * registers it with the caller's Cancellation and schedules a forced disconnect at the deadline.
 * One Cancellation can be shared across threads: cancel sets a flag and disconnects every
 * registered connection, and each blocking step checks that flag and the deadline.
 */
package com.altavan.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

class UserAiTransport {
    enum PoeEndpoint {
        /**
         * maximum is the response byte cap passed to perform, for example 8 MiB for the model list
         * but 16 KiB for the token call.
         */
        MODELS("GET", "/v1/models", 8 * 1024 * 1024), COMPLETIONS("POST", "/v1/chat/completions", 1024 * 1024), TOKEN("POST", "/token", 16 * 1024);

        private final String method;
        private final String path;
        private final int maximum;

        PoeEndpoint(String method, String path, int maximum) {
            this.method = method;
            this.path = path;
            this.maximum = maximum;
        }
    }

    static final class Reply {
        final int status;
        final byte[] bytes;
        final Map<String, String> headers;

        Reply(int status, byte[] bytes, Map<String, String> headers) {
            this.status = status;
            this.bytes = bytes;
            this.headers = headers;
        }

        /**
         * Parses with its own 4 MiB limit, independent of the cap the body was read with.
         */
        Map<String, Object> json() throws Exception { return UserAiData.parse(bytes, 4 * 1024 * 1024); }
    }

    static final class Cancelled extends InterruptedIOException {
        Cancelled() { super("AI request cancelled."); }
    }

    static final class Expired extends InterruptedIOException {
        Expired() { super("AI request timed out."); }
    }

    /**
     * Tracks one operation's deadline on the nanoTime clock plus its live connections. The flag is
     * volatile and the set is concurrent, so cancel can run on another thread while perform adds
     * and removes connections.
     */
    static final class Cancellation {
        final long deadline;
        private volatile boolean cancelled;
        private final Set<HttpsURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());

        Cancellation(long millis) { deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis); }
        void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new Cancelled();
            if (System.nanoTime() - deadline >= 0) throw new Expired();
        }
        /**
         * Checking after the add closes the race with cancel: if cancel ran first, it could not
         * disconnect this connection, but the flag is already set, so check throws.
         */
        void add(HttpsURLConnection connection) throws Exception { connections.add(connection); check(); }
        void remove(HttpsURLConnection connection) { connections.remove(connection); }
        void cancel() { cancelled = true; for (HttpsURLConnection connection : connections) connection.disconnect(); }
        /**
         * Clamps the time left to between 1 ms and cap. With 30 s left and cap 10000 it returns
         * 10000; with 0.4 ms left it returns 1, so a timeout is never 0, which URLConnection
         * treats as no timeout.
         */
        int remaining(int cap) throws Exception { check(); return (int) Math.max(1, Math.min(cap, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))); }
    }

    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "altavan-ai-provider-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    static boolean allowed(URL url) {
        // Only https on the default port, with no user info and no fragment, passes. Hosts and
        // paths are then compared as exact strings, so a different letter case or a trailing slash
        // fails.
        if (url == null || !"https".equals(url.getProtocol()) || url.getPort() != -1 || url.getUserInfo() != null || url.getRef() != null) return false;
        String host = url.getHost(), path = url.getPath(), query = url.getQuery();
        if (host.equals("auth.openai.com")) return query == null && Arrays.asList("/.well-known/openid-configuration", "/.well-known/jwks.json", "/api/accounts/oauth/token", "/api/accounts/oauth/revoke").contains(path);
        if (host.equals("api.openai.com")) return query == null && (path.equals("/v1/models") || path.equals("/v1/responses"));
        // Query strings must match the whole pattern, so "limit=100&after_id=abc" passes, while
        // "limit=50" or any extra parameter fails.
        if (host.equals("api.anthropic.com")) return path.equals("/v1/messages") ? query == null : path.equals("/v1/models") && (query == null || query.matches("limit=100(&after_id=[A-Za-z0-9%_.~-]{1,2048})?"));
        if (host.equals("generativelanguage.googleapis.com")) return path.matches("/v1beta/models/[A-Za-z0-9._-]{1,160}:generateContent") ? query == null : path.equals("/v1beta/models") && (query == null || query.matches("pageSize=1000(&pageToken=[A-Za-z0-9%_.~+-]{1,2048})?"));
        return false;
    }

    Reply request(String method, String address, Map<String, String> headers, byte[] body, int maximum, Cancellation operation) throws Exception {
        URL url = new URL(address);
        if (!allowed(url)) throw new IOException("Unsupported AI service address.");
        return perform(method, url, headers, body, maximum, operation);
    }

    Reply requestDiscovered(String method, UserAiOAuth.MetadataEndpoint endpoint, Map<String, String> headers, byte[] body, int maximum, Cancellation operation) throws Exception {
        if (!UserAiOAuth.validMetadataAddress(endpoint.address)) throw new IOException("Unsupported AI service address.");
        return perform(method, new URL(endpoint.address), headers, body, maximum, operation);
    }

    Reply requestPoe(PoeEndpoint endpoint, String key, byte[] body, Cancellation operation) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        // Each endpoint fixes which of key and body must be present, so a catalog call never
        // carries a key and a reading call always sends its key as a Bearer token.
        if (endpoint == PoeEndpoint.MODELS) {
            if (key != null || body != null) throw new IOException("Invalid Poe catalog request.");
            headers.put("Cache-Control", "no-cache, no-store");
        } else if (endpoint == PoeEndpoint.TOKEN) {
            if (key != null || body == null) throw new IOException("Invalid Poe token request.");
            headers.put("Content-Type", "application/x-www-form-urlencoded");
        } else {
            if (key == null || body == null) throw new IOException("Invalid Poe reading request.");
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + key);
        }
        return perform(endpoint.method, new URL("https://api.poe.com" + endpoint.path), headers, body, endpoint.maximum, operation);
    }

    private Reply perform(String method, URL url, Map<String, String> headers, byte[] body, int maximum, Cancellation operation) throws Exception {
        if (!Arrays.asList("GET", "POST").contains(method)) throw new IOException("Unsupported AI service address.");
        // The connection would consult a process-wide cookie handler, so the request is refused
        // rather than run while one is installed.
        if (CookieHandler.getDefault() != null) throw new IOException("The AI request could not be isolated.");
        operation.check();
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        ScheduledFuture<?> deadline = null;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Empty key managers mean no client certificate is offered; the null trust managers
            // select the default trust store.
            tls.init(new KeyManager[0], null, null);
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            configure(connection, method, operation);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                // Names must match exactly, including case. Values over 32 KiB or containing CR or
                // LF are refused, so one value cannot add further header lines.
                if (!Arrays.asList("Authorization", "x-goog-api-key", "x-api-key", "anthropic-version", "Content-Type", "Accept", "Cache-Control").contains(name)
                        || header.getValue().length() > 32 * 1024 || header.getValue().matches("(?s).*[\\r\\n].*")) throw new IOException("Invalid AI request header.");
                connection.setRequestProperty(name, header.getValue());
            }

            // Registering before the timer is scheduled lets cancel reach the connection too; the
            // timer fires after remaining(120000), so the forced stop is never more than 120 s
            // away.
            operation.add(connection);
            // Force-close the connection once the overall deadline passes.
            deadline = DEADLINES.schedule(connection::disconnect, operation.remaining(120_000), TimeUnit.MILLISECONDS);

            if (body != null) {
                if (!method.equals("POST") || body.length > 26 * 1024 * 1024) throw new IOException("Invalid AI request body.");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body without buffering all of it, and writing
                // in 32 KiB chunks lets a cancel or expiry stop an upload between chunks.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    for (int at = 0; at < body.length; at += 32 * 1024) { operation.check(); output.write(body, at, Math.min(32 * 1024, body.length - at)); }
                }
            }
            operation.check();

            int status = connection.getResponseCode();
            // configure disables redirects, so any 3xx status is reported as an error instead of
            // being followed.
            if (status >= 300 && status < 400) throw new IOException("An AI service redirect was blocked.");

            String encoding = connection.getHeaderField("Content-Encoding");
            // configure asks for identity encoding and nothing here decompresses, so any other
            // declared encoding is refused.
            if (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("identity")) throw new IOException("Unsupported AI response encoding.");

            String length = connection.getHeaderField("Content-Length");
            // A declared length above maximum fails before any reading; when no length is sent,
            // read enforces the same cap while streaming.
            if (length != null && (!length.matches("[0-9]{1,12}") || Long.parseLong(length) > maximum)) throw new IOException("AI response exceeded the allowed size.");

            Map<String, String> safe = new HashMap<>();
            // Only these four headers, each at most 256 characters, reach the Reply, keyed by
            // their lower-case names.
            for (String name : Arrays.asList("content-type", "retry-after", "anthropic-ratelimit-requests-reset", "anthropic-ratelimit-tokens-reset")) {
                String value = connection.getHeaderField(name);
                if (value != null && value.length() <= 256) safe.put(name, value);
            }

            // Statuses of 400 and above are read from the error stream, which can be null; in that
            // case the body is empty.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] bytes = input == null ? new byte[0] : UserAiData.read(input, maximum, operation);
            if (input != null) input.close();
            operation.check();
            return new Reply(status, bytes, safe);
        } finally {
            // Runs on every exit: the timer is cancelled without interrupting, the connection
            // leaves the cancellation set, and it is disconnected.
            if (deadline != null) deadline.cancel(false);
            operation.remove(connection);
            connection.disconnect();
        }
    }

    static void configure(HttpsURLConnection connection, String method, Cancellation operation) throws Exception {
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        // Each remaining call also throws if the operation is already cancelled or past its
        // deadline. Connecting waits at most 10 s and each read at most 120 s, both shortened to
        // the time left.
        connection.setConnectTimeout(operation.remaining(10000)); connection.setReadTimeout(operation.remaining(120000));
        // Accept-Encoding is set here, so it is not subject to the header allow-list in perform.
        connection.setRequestMethod(method); connection.setRequestProperty("Accept-Encoding", "identity");
    }
}
