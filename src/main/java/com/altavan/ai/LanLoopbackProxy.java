package com.altavan.ai;

import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LanLoopbackProxy implements AutoCloseable {
    private final ServerSocket listener;
    private final Thread acceptor;
    /**
     * With a bounded queue, threads beyond the 4 core threads start only when the 32-slot queue is
     * full, so at most 8 requests run and 32 wait; the 41st concurrent connection is rejected and
     * closed by the acceptor.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32));
    /**
     * Every accepted socket not yet finished, so close can abort them all.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    /**
     * Open upstream connections, shared with LanRemoteHealth and snapshotted by endpoint and close
     * so they can be disconnected.
     */
    private final Set<HttpsURLConnection> upstreams = Collections.newSetFromMap(new ConcurrentHashMap<HttpsURLConnection, Boolean>());
    /**
     * Guards config swaps, the registration of upstreams and each response write, so a write never
     * lands after the endpoint has changed.
     */
    private final Object routeLock = new Object();
    private final Object transitionLock = new Object();
    /**
     * Sockets that are relaying to the current endpoint; endpoint closes them when it switches to
     * a different one.
     */
    private final Set<Socket> responseSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private volatile LanConfiguration config;
    private volatile boolean closed;
    /**
     * Set while endpoint aborts relays, so responseCurrent refuses writes even before config
     * itself changes.
     */
    private volatile boolean transitioning;
    /**
     * healthAt and healthIdentity cache the last successful remote health check; endpoint clears
     * them.
     */
    private volatile long healthAt;
    private volatile String healthIdentity;
    private final NativeKitchenAssets kitchen;
    private final PoeReaderEndpoint poeReader;
    private final DriveReaderEndpoint driveReader;
    private final ConfirmedErase erase;
    private final UserAiAccounts userAi;
    /**
     * 32 random bytes, URL-safe Base64 without padding, give a 43-character secret that serve
     * requires through the cookie check on every request.
     */
    final String guard;

    /**
     * The shorter constructors pass null for the handlers they omit; serve then skips Drive and
     * user AI routing and answers Poe requests with 503.
     */
    LanLoopbackProxy(LanConfiguration configuration, NativeKitchenAssets kitchen, ConfirmedErase erase) throws IOException { this(configuration, kitchen, erase, null, null);}
    LanLoopbackProxy(LanConfiguration configuration, NativeKitchenAssets kitchen, ConfirmedErase erase, UserAiAccounts userAi) throws IOException {
        this(configuration, kitchen, erase, userAi, null);
    }

    LanLoopbackProxy(LanConfiguration configuration, NativeKitchenAssets kitchen, ConfirmedErase erase, UserAiAccounts userAi, DriveReaderEndpoint driveReader) throws IOException {
        this(configuration, kitchen, erase, userAi, driveReader, null);
    }

    LanLoopbackProxy(LanConfiguration configuration, NativeKitchenAssets kitchen, ConfirmedErase erase, UserAiAccounts userAi, DriveReaderEndpoint driveReader, PoeReaderEndpoint poeReader) throws IOException {
        config = configuration; this.poeReader = poeReader; this.driveReader = driveReader;
        this.kitchen = kitchen;
        this.erase = erase; this.userAi = userAi;
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        guard = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        try {
            // Binding only to the loopback address keeps the server unreachable from the network;
            // the backlog is 16 pending connections.
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 3093), 16);
        } catch (IOException e) {
            // The pool is shut down here because the acceptor never starts, so nothing else would
            // stop its threads.
            listener.close(); workers.shutdownNow();
            throw new IOException("The phone's local connection is occupied. Disconnect the old USB/development connection, then try again. Your saved kitchen is kept.");
        }
        acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = listener.accept();
                    // Each socket gets a 30-second read timeout and is tracked before dispatch, so
                    // close can reach it while it is queued.
                    socket.setSoTimeout(30_000); sockets.add(socket);
                    try { workers.execute(() -> serve(socket)); }
                    catch (RejectedExecutionException e) { sockets.remove(socket); socket.close(); }
                } catch (IOException e) { if (!closed) close(); }
            }
        }, "altavan-ai-loopback");
        acceptor.setDaemon(true); acceptor.start();
    }

    /**
     * Replaces the configuration. If the credential fields and first address are unchanged,
     * in-flight relays stay valid and the new object is simply swapped in.
     */
    void endpoint(LanConfiguration next) {
        synchronized (transitionLock) {
            if (sameEndpoint(config, next)) { config = next; return; }
            transitioning = true;
            try {
                // Response sockets are closed before routeLock is taken, so that a relay blocked
                // in a write while holding the lock fails and releases it.
                for (Socket socket : responseSockets) try { socket.close(); } catch (IOException ignored) {}
                HttpsURLConnection[] active;
                synchronized (routeLock) {
                    config = next; healthAt = 0; healthIdentity = null;
                    // Upstreams are copied under the lock, so any relay that opens later sees the
                    // new config and fails its check; the disconnects happen outside the lock.
                    active = upstreams.toArray(new HttpsURLConnection[0]);
                }
                for (HttpsURLConnection connection : active) connection.disconnect();
            } finally {
                transitioning = false;
            }
        }
    }

    /**
     * Synchronized so that concurrent relays run at most one health probe at a time. A success is
     * cached for 5000 ms per identity: a check that succeeds at t=1000 is reused until t=5999 and
     * repeated at t=6000.
     */
    private synchronized boolean remoteMatches(LanConfiguration expected) {
        String identity = expected.serverId + ":" + expected.pin + ":"
                + expected.addresses.get(0) + ":" + expected.deviceId;
        long now = SystemClock.elapsedRealtime();
        if (identity.equals(healthIdentity) && now - healthAt < 5000 && sameEndpoint(expected, config)) return true;
        // The predicate lets the probe stop once the proxy closes or the endpoint changes.
        if (LanRemoteHealth.matches(expected, expected.addresses.get(0), upstreams,
                () -> !closed && sameEndpoint(expected, config))) {
            synchronized (routeLock) {
                // A second check under routeLock keeps a result from the old endpoint from being
                // cached after endpoint has reset the cache.
                if (closed || !sameEndpoint(expected, config)) return false;
                healthIdentity = identity; healthAt = now;
            }
            return true;
        }
        return false;
    }

    private void serve(Socket app) {
        HttpsURLConnection upstream = null; boolean wroteStatus = false;
        try {
            InputStream input = new BufferedInputStream(app.getInputStream());
            OutputStream output = new BufferedOutputStream(app.getOutputStream());
            LanHttpFraming.Request request = LanHttpFraming.read(input);
            // The guard cookie is checked before any routing, so a request without it reaches no
            // handler.
            if (!LanHttpFraming.authorized(request.headers.get("cookie"), guard)) { error(output, 403, "This connection belongs to the installed Altavan AI app."); return; }
            if (request.target.startsWith("/_altavan/")) { error(output, 403, "Native connection management is unavailable to web pages."); return; }
            // Poe API targets are always ended here, either served or answered with a 503 fault,
            // and never fall through to the later handlers.
            if (AppPolicy.poeReaderApi(AppPolicy.ORIGIN + request.target)) {
                if (poeReader != null) poeReader.serve(request, input, output, kitchen.poeReaderClientId());
                else PoeReaderEndpoint.writeError(request, output, 503,
                        PoeReader.fault("unsupported", "poe-unavailable", "Poe is unavailable in this installation."));
                return;
            }
            if (driveReader != null && driveReader.serve(request, input, output)) return;
            if (userAi != null && userAi.serve(request, input, output)) return;
            if (new URI(request.target).getPath().equals("/api/runtime-cache-reset")) {
                // Erasing needs a POST with the exact confirmation header value; the request then
                // still continues to the handlers below for its response.
                if (request.method.equals("POST") && "ERASE THIS DEVICE".equals(request.headers.get("x-altavan-erase")))
                    erase.erase();
            }
            if (kitchen.serve(request, output)) return;
            if (NativeHeifPreparation.serve(request, input, output)) return;
            if (PublicKitchenMetadata.serve(request, input, output)) return;
            String route = new URI(request.target).getPath();
            boolean privateApi = AppPolicy.privateApi(AppPolicy.ORIGIN + request.target);
            // Non-private routes that no local handler took get 503 under /api/ and 404 elsewhere,
            // and are never forwarded.
            if (!privateApi) {
                NativeKitchenAssets.json(output, route.startsWith("/api/") ? 503 : 404,
                        "{\"ok\":false,\"error\":\"This service is unavailable in the installed app. Your saved kitchen is kept.\"}",
                        request.method);
                return;
            }
            LanConfiguration target = config;
            // Registered before the health check, so endpoint can abort this relay as soon as it
            // may talk to the old endpoint.
            if (target != null) responseSockets.add(app);
            if (target == null || !remoteMatches(target)) {
                String message = target == null
                        ? "Connect the AI apps on home Wi-Fi to synchronize their household. Your changes stay saved on this device."
                        : "The Windows AI household is unavailable or needs the matching update. Your changes stay saved on this device.";
                // The household-sync route gets the protocol-shaped error envelope with
                // protocolVersion and a code; other routes get a flat error string.
                String json = "/api/household-sync".equals(route)
                        ? "{\"ok\":false,\"protocolVersion\":1,\"error\":{\"code\":\"service-unavailable\",\"message\":"
                        + JSONObject.quote(message) + "}}"
                        : "{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}";
                NativeKitchenAssets.json(output, 503, json, request.method);
                return;
            }
            byte[] bufferedBody = null;
            boolean household = false;
            if (target.pending()) {
                // A pending connection may only run the household setup actions.
                if (!request.method.equals("POST")
                        || !request.target.equals("/api/household-sync")
                        || request.length > 32_768) {
                    error(output, 403, "Finish the approved household connection first. Your kitchen is kept.");
                    return;
                }
                // The body is buffered, at most 32768 bytes, to read its action; the same bytes
                // are then forwarded from bufferedBody.
                bufferedBody = NativeKitchenAssets.readBounded(request.body(input), 32_768);
                String action = ConnectJson.string(ConnectJson.parse(bufferedBody, 32_768), "action");
                if (!Arrays.asList("capabilities", "join-household",
                        "resume-native-connection").contains(action)) {
                    error(output, 403, "Finish the approved household connection first. Your kitchen is kept.");
                    return;
                }
            } else if (target.clientKeyFingerprint != null && target.householdId != null
                    && request.method.equals("POST")
                    && request.target.equals("/api/household-sync")
                    && !request.chunked && request.length <= 32_768) {
                bufferedBody = NativeKitchenAssets.readBounded(request.body(input), 32_768);
                try {
                    Map<String, Object> sync = ConnectJson.parse(bufferedBody, 32_768);
                    String action = ConnectJson.string(sync, "action");
                    if (action.equals("join-household")) {
                        ConnectMessages.recoveryBinding(ConnectMessages.object(sync, "nativeConnection"),
                                target.androidBrowserDeviceId);
                        ConnectCrypto.decode(ConnectJson.string(sync, "setupAccessToken"), 32);
                        household = Boolean.TRUE.equals(sync.get("preserveLocalContent"))
                                && ConnectCrypto.validId(ConnectJson.string(sync, "setupOperationId"))
                                && target.androidBrowserDeviceId.equals(ConnectJson.string(
                                ConnectMessages.object(sync, "device"), "deviceId"));
                    } else if (action.equals("resume-native-connection")) {
                        ConnectMessages.binding(ConnectMessages.object(
                                sync, "nativeConnection"), target);
                        household = target.householdId.equals(ConnectJson.string(sync, "householdId"))
                                && target.androidBrowserDeviceId.equals(ConnectJson.string(sync, "deviceId"));
                    }
                } catch (Exception e) {
                    // A body that is not a valid recovery request is forwarded without the recovery hint.
                    household = false;
                }
            }
            // The upstream is opened and registered under routeLock, so endpoint either
            // disconnects it or this check sees the new config and aborts.
            synchronized (routeLock) {
                if (closed || !sameEndpoint(target, config)) throw new IOException("The connection changed.");
                upstream = LanTls.open(target.addresses.get(0), target, request.target);
                upstreams.add(upstream);
            }
            upstream.setRequestMethod(request.method);
            Set<String> listed = LanHttpFraming.excluded(request.headers);
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                // Content-Length is dropped because the streaming mode below sets the length.
                // Client headers with the connect prefix are stripped, so only this code can add
                // the recovery header.
                if (!listed.contains(entry.getKey()) && !entry.getKey().equals("content-length")
                        && !entry.getKey().equals("accept-encoding")
                        && !entry.getKey().startsWith("x-altavan-ai-connect-")) {
                    String value = entry.getKey().equals("cookie")
                            ? LanHttpFraming.businessCookies(entry.getValue()) : entry.getValue();
                    // Cookies are reduced by businessCookies, and a header left empty is omitted
                    // rather than sent blank.
                    if (!value.isEmpty()) upstream.setRequestProperty(entry.getKey(), value);
                }
            }
            upstream.setRequestProperty("X-Altavan-Lan-Token", target.credential);
            if (household) upstream.setRequestProperty("X-Altavan-AI-Connect-Recovery", "2");
            // The endpoint is checked again before the body and on every body chunk, because the
            // upload can run long after the upstream was opened.
            if (closed || !sameEndpoint(target, config))
                throw new IOException("The connection changed.");
            if (bufferedBody != null) {
                upstream.setDoOutput(true);
                upstream.setFixedLengthStreamingMode(bufferedBody.length);
                try (OutputStream body = upstream.getOutputStream()) {
                    if (closed || !sameEndpoint(target, config)) throw new IOException("The connection changed.");
                    body.write(bufferedBody);
                }
            } else if (request.length > 0 || request.chunked) {
                upstream.setDoOutput(true);
                if (request.chunked) upstream.setChunkedStreamingMode(32_768);
                else upstream.setFixedLengthStreamingMode(request.length);
                try (OutputStream body = upstream.getOutputStream()) {
                    InputStream source = request.body(input);
                    byte[] buffer = new byte[32_768]; int read; long total = 0;
                    while ((read = source.read(buffer)) != -1) {
                        if (closed || !sameEndpoint(target, config)) throw new IOException("The connection changed.");
                        // The streamed body is capped at 128 MiB (134,217,728 bytes) across all
                        // chunks.
                        total += read; if (total > LanHttpFraming.MAX_BODY) throw new IOException("Request body too large.");
                        body.write(buffer, 0, read);
                    }
                }
            }
            int code = upstream.getResponseCode();
            // Status codes outside 100 to 599 are treated as a broken response and end in a 502.
            if (code < 100 || code > 599) throw new IOException("Invalid Windows response.");
            Map<String, List<String>> headers = upstream.getHeaderFields();
            Set<String> hop = new HashSet<>(LanHttpFraming.HOP);
            // Header names listed in the upstream Connection header are added to the hop-by-hop
            // set, so they are dropped as well.
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("connection"))
                    for (String value : entry.getValue())
                        for (String token : value.split(","))
                            hop.add(token.trim().toLowerCase(Locale.ROOT));
            boolean chunked = false;
            for (String key : headers.keySet()) if (key != null && key.equalsIgnoreCase("transfer-encoding")) chunked = true;
            // The relayed status line uses reason() and always adds Connection: close, matching
            // the one-request-per-socket design.
            StringBuilder builder = new StringBuilder("HTTP/1.1 ").append(code).append(" ").append(reason(code)).append("\r\nConnection: close\r\n");
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // The null key that getHeaderFields uses for the status line is skipped.
                String name = entry.getKey(); if (name == null || hop.contains(name.toLowerCase(Locale.ROOT))) continue;
                if (!LanHttpFraming.headerName(name)) throw new IOException("Invalid Windows header.");
                if (name.equalsIgnoreCase("content-length")) {
                    if (chunked) continue;
                    // Content-Length must be one value of 1 to 18 digits, so parseLong cannot
                    // overflow, and at most 128 MiB. It is dropped when Transfer-Encoding is
                    // present.
                    if (entry.getValue().size() != 1 || !entry.getValue().get(0).matches("[0-9]{1,18}")
                            || Long.parseLong(entry.getValue().get(0)) > 128L * 1024 * 1024)
                        throw new IOException("Invalid Windows response framing.");
                } for (String value : entry.getValue()) {
                    if (!LanHttpFraming.headerValue(value)) throw new IOException("Invalid Windows header.");
                    if (name.equalsIgnoreCase("set-cookie") && reservedCookie(value)) continue;
                    if (name.equalsIgnoreCase("location")) {
                        if (value.startsWith("https://" + target.addresses.get(0) + ":33553/"))
                            value = AppPolicy.ORIGIN + value.substring(("https://" + target.addresses.get(0) + ":33553").length());
                        else if (!LanHttpFraming.safeTarget(value) && !AppPolicy.isOwn(value))
                            throw new IOException("A remote redirect was blocked.");
                    } builder.append(name).append(": ").append(value).append("\r\n");
                }
            }
            builder.append("\r\n");
            // The head is encoded as ISO-8859-1 because the header values were validated before
            // they reached the builder.
            byte[] head = builder.toString().getBytes(StandardCharsets.ISO_8859_1);
            // After the status line is written, a failure only closes the socket, since a second
            // 502 status would corrupt the response.
            responseWrite(target, output, head, head.length); wroteStatus = true;
            // HEAD, 204 and 304 responses have no body by HTTP rules, so none is copied.
            if (!request.method.equals("HEAD") && code != 204 && code != 304) {
                synchronized (routeLock) { responseCurrent(target); }
                // For codes of 400 and above the body comes from the error stream; a null stream
                // means an empty body.
                try (InputStream body = code >= 400 ? upstream.getErrorStream() : upstream.getInputStream()) {
                    if (body != null) copyResponse(target, body, output);
                }
            }
        } catch (Exception e) {
            // A 502 is sent only when nothing has reached the client yet.
            if (!wroteStatus) try {
                error(app.getOutputStream(), 502, "The Windows connection is unavailable. Your saved kitchen is kept.");
            } catch (IOException ignored) {
            }
        } finally {
            // Runs on every path: the upstream is unregistered before it is disconnected, and the
            // socket leaves both sets before it is closed.
            if (upstream != null) { upstreams.remove(upstream); upstream.disconnect(); }
            responseSockets.remove(app); sockets.remove(app); try { app.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * True when the credential fields match and the first addresses are equal. The identity
     * shortcut also covers two nulls, and a single null fails in sameCredential.
     */
    static boolean sameEndpoint(LanConfiguration left, LanConfiguration right) {
        return sameCredential(left, right)
                && (left == right || left.addresses.get(0).equals(right.addresses.get(0)));
    }

    /**
     * Any difference in state, session or device fields counts as a new endpoint. For example, a
     * move out of the pending state aborts the relays still in flight.
     */
    static boolean sameCredential(LanConfiguration left, LanConfiguration right) {
        return left == right || left != null && right != null
                && left.serverId.equals(right.serverId)
                && left.pin.equals(right.pin) && left.deviceId.equals(right.deviceId)
                && left.credential.equals(right.credential)
                && Objects.equals(left.clientKeyFingerprint, right.clientKeyFingerprint)
                && left.state.equals(right.state)
                && Objects.equals(left.sessionHash, right.sessionHash)
                && Objects.equals(left.sessionId, right.sessionId)
                && Objects.equals(left.requestId, right.requestId)
                && Objects.equals(left.androidBrowserDeviceId, right.androidBrowserDeviceId);
    }

    static boolean reservedCookie(String value) {
        int separator = value.indexOf('=');
        // Compares the trimmed name before the first '=': "__frAiLanSession=abc; Path=/" matches,
        // and a value without '=' never does.
        return separator >= 0 && value.substring(0, separator).trim().equals("__frAiLanSession");
    }

    private void responseCurrent(LanConfiguration target) throws IOException {
        if (closed || transitioning || !sameEndpoint(target, config))
            throw new IOException("The connection changed.");
    }

    /**
     * Each write checks and writes under routeLock, so after endpoint swaps the config no further
     * bytes from the old endpoint reach the client.
     */
    private void responseWrite(LanConfiguration target, OutputStream output,
            byte[] bytes, int length) throws IOException {
        synchronized (routeLock) {
            responseCurrent(target); output.write(bytes, 0, length); output.flush();
        }
    }

    /**
     * Copies in blocks of up to 32 KiB, each through responseWrite, and aborts once more than 128
     * MiB have been read.
     */
    void copyResponse(LanConfiguration target, InputStream input,
            OutputStream output) throws IOException {
        byte[] buffer = new byte[32_768]; long total = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > 128L * 1024 * 1024) throw new IOException("Windows response too large.");
            responseWrite(target, output, buffer, read);
        }
    }
    /**
     * Codes without their own case get the generic phrase, e.g. 201 becomes "201 Windows
     * response".
     */
    private static String reason(int status) { return status == 200 ? "OK" : status == 204 ? "No Content" : status == 304 ? "Not Modified" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : status == 502 ? "Bad Gateway" : "Windows response"; }
    /**
     * Content-Length counts UTF-8 bytes, not characters, so non-ASCII messages are framed
     * correctly.
     */
    private static void error(OutputStream output, int status, String message) throws IOException { byte[] body = message.getBytes(StandardCharsets.UTF_8); output.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\nConnection: close\r\nCache-Control: no-store\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); output.write(body); output.flush(); }
    /**
     * Callback that serve runs for a confirmed runtime-cache-reset request; any exception it
     * throws ends in the 502 path.
     */
    interface ConfirmedErase { void erase() throws Exception; }
    /**
     * Sets closed first, so the acceptor loop and the relay checks stop, then closes the listener,
     * sockets and upstreams. The join is skipped when the acceptor itself calls close, so it never
     * waits on its own thread.
     */
    @Override public void close() { closed = true; try { listener.close(); } catch (IOException ignored) {} for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {} for (HttpsURLConnection connection : upstreams) connection.disconnect(); workers.shutdownNow(); if (Thread.currentThread() != acceptor) try { acceptor.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
