/*
 * Keeps the phone's local-network link to a paired desktop: it loads saved credentials lazily,
 * pairs from a scanned code, probes candidate addresses over HTTPS and keeps a local loopback
 * proxy pointed at the current route. Shared credential and route state is guarded by the
 * lifecycle lock. credentialEpoch rises on pairing, activation and forget, so callers capture
 * epoch() before slow work and pass it back to reject results tied to an older credential. route()
 * picks the proxy's target from config, pending and the two route flags. ensureProxy must install
 * the guard cookie before the proxy is published, ready() and localReady() also start discovery
 * and background reconnects, and close() tears everything down for good.
 */
package com.altavan.ai;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * closed is only ever set to true, so an instance cannot be reused after close().
 */
final class LanConnection implements AutoCloseable {
    /**
     * Receives the new proxy's guard; ensureProxy publishes the proxy only if the callback gets
     * true within five seconds.
     */
    interface CookieInstaller {
        void install(String guard, ValueCallback<Boolean> callback);
    }

    /**
     * Turns a scanned bootstrap configuration into a paired one; pair() fails if it returns null.
     * Defaults to exchangePair.
     */
    interface PairExchange {
        LanConfiguration exchange(LanConfiguration bootstrap) throws Exception;
    }

    private final Context context;
    private final LanCredentialStore store;
    private final CookieInstaller cookies;
    private final NsdManager nsd;
    private final PairExchange pairing;
    private final UserAiAccounts userAi;
    private final DriveReaderEndpoint driveReader;
    private final PoeReaderEndpoint poeReader;
    /**
     * Guards config, pending, the loaded and route flags, credentialEpoch, startingProxy and
     * discovery. Where both locks are held, the instance monitor is taken first.
     */
    private final Object lifecycle = new Object();
    /**
     * Addresses found by service discovery. The resolve listener keeps at most 16 and skips
     * repeats; ready() drains it with poll(), while updateCandidates only reads it.
     */
    private final ConcurrentLinkedQueue<String> discovered = new ConcurrentLinkedQueue<>();
    /**
     * Connections in flight, so close() can disconnect them from another thread; each probe
     * removes its own entry in a finally block.
     */
    private final Set<HttpsURLConnection> active =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * One thread, so background ready() calls never overlap; after shutdownNow, submissions are
     * rejected and refresh() handles that.
     */
    private final ExecutorService reconnectWorker =
        Executors.newSingleThreadExecutor();
    /**
     * Set while a background reconnect is queued or running, so refresh() submits at most one.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean();
    /**
     * Null until loaded, and again after forget(). Volatile because updateEndpoint and the resolve
     * listener read it without the lock.
     */
    private volatile LanConfiguration config;
    /**
     * Cached pending record, filled once by pending() and replaced by acceptPending,
     * prepareCommit, activatePending and forget.
     */
    private volatile LanConfiguration pending;
    /**
     * Once true, hasSaved() stops reading storage; pair, activatePending and forget also set it so
     * the cleared or replaced store is not read back.
     */
    private boolean loaded;
    private boolean pendingLoaded;
    /**
     * pendingRoute sends routed requests to the pending credential; suspendedRoute overrides both
     * flags and routes nowhere.
     */
    private boolean pendingRoute;
    private boolean suspendedRoute;
    /**
     * Incremented by pair, activatePending and forget; any value captured earlier then fails
     * current(), clientIdentity and the pending checks.
     */
    private long credentialEpoch;
    private volatile boolean closed;
    /**
     * Published only after its cookie is accepted; null again after close().
     */
    private volatile LanLoopbackProxy proxy;
    /**
     * Proxy still waiting for its cookie inside ensureProxy, kept here so close() can shut it down
     * mid-start.
     */
    private LanLoopbackProxy startingProxy;
    private NsdManager.DiscoveryListener discovery;
    /**
     * Last user-facing error text; cleared by a successful pair, activation, verification or
     * forget.
     */
    private volatile String message;

    /**
     * Each shorter constructor passes null for the remaining collaborators. Null cookies and
     * pairing get defaults, and null account endpoints are skipped by forget().
     */
    LanConnection(Context context) {
        this(context, null);
    }

    LanConnection(Context context, CookieInstaller cookies) {
        this(context, cookies, null);
    }

    LanConnection(Context context, CookieInstaller cookies, PairExchange pairing) {
        this(context, cookies, pairing, null);
    }

    LanConnection(Context context, CookieInstaller cookies, PairExchange pairing,
                  UserAiAccounts userAi) {
        this(context, cookies, pairing, userAi, null);
    }

    LanConnection(Context context, CookieInstaller cookies, PairExchange pairing,
                  UserAiAccounts userAi, DriveReaderEndpoint driveReader) {
        this(context, cookies, pairing, userAi, driveReader, null);
    }

    LanConnection(Context context, CookieInstaller cookies, PairExchange pairing,
                  UserAiAccounts userAi, DriveReaderEndpoint driveReader,
                  PoeReaderEndpoint poeReader) {
        this.poeReader = poeReader;
        this.driveReader = driveReader;
        // Keeps only the application context, which outlives any single screen.
        this.context = context.getApplicationContext();
        this.userAi = userAi;
        store = new LanCredentialStore(this.context);
        nsd = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
        // Without an injected exchange, pairing uses exchangePair, which POSTs to each bootstrap
        // address.
        this.pairing = pairing == null ? this::exchangePair : pairing;
        // The default installer sets the cookie on the main thread and answers false once closed,
        // so ensureProxy fails instead of waiting out its five seconds.
        this.cookies = cookies == null ? (guard, callback) ->
            new Handler(Looper.getMainLooper()).post(() -> {
                if (closed) {
                    callback.onReceiveValue(false);
                    return;
                }
                CookieManager.getInstance().setCookie(
                    AppPolicy.ORIGIN,
                    "__frAiLanSession=" + guard + "; Path=/; HttpOnly; SameSite=Lax",
                    callback
                );
            }) : cookies;
    }

    /**
     * Reads the store outside the lifecycle lock and keeps the result only if the epoch is
     * unchanged and nothing loaded meanwhile; a concurrent pair or forget wins over the stale
     * read. A load failure sets message and returns false without setting loaded, so the next call
     * tries again.
     */
    synchronized boolean hasSaved() {
        long epoch;
        synchronized (lifecycle) {
            if (loaded) return config != null;
            epoch = credentialEpoch;
        }
        try {
            LanConfiguration loadedConfig = store.load();
            synchronized (lifecycle) {
                if (!closed && epoch == credentialEpoch && !loaded) {
                    config = loadedConfig;
                    loaded = true;
                }
                return config != null;
            }
        } catch (Exception error) {
            message = "The saved Windows connection could not be unlocked. Scan a fresh Windows connection code; your kitchen data is kept.";
            return false;
        }
    }

    String message() {
        return message;
    }

    /**
     * True while the connection is open and the candidate is the active,
     * non-pending credential.
     */
    boolean acceptsUpdateEndpoint(LanConfiguration candidate) {
        // Reads config without the lock; commitUpdate calls this while holding lifecycle so the
        // check and the install happen together.
        return !closed
            && candidate != null
            && !candidate.pending()
            && sameCredential(candidate);
    }

    /**
     * Callers capture this before slow work and pass it back to current, clientIdentity or the
     * pending methods.
     */
    long epoch() {
        synchronized (lifecycle) {
            return credentialEpoch;
        }
    }

    /**
     * Runs the lazy load first, so a fresh instance returns the stored credential instead of null.
     */
    LanConfiguration active() {
        hasSaved();
        return config;
    }

    boolean current(long epoch) {
        synchronized (lifecycle) {
            return !closed && epoch == credentialEpoch;
        }
    }

    /**
     * Returns the client identity only while the given credential epoch is
     * still current.
     */
    ConnectClientIdentity clientIdentity(long expectedEpoch) throws Exception {
        synchronized (lifecycle) {
            if (closed || expectedEpoch != credentialEpoch) {
                throw new IOException("The connection changed.");
            }
            // Obtained while still holding the lock, so the epoch cannot move between the check
            // and the return.
            return ConnectClientIdentity.obtain(true);
        }
    }

    /**
     * Reads the stored pending record only once; later calls return the cache. With a record
     * present and no routePending yet, the route is suspended and the proxy endpoint cleared, so
     * neither credential receives routed requests until routePending or restoreActiveRoute runs.
     */
    LanConfiguration pending() throws Exception {
        synchronized (lifecycle) {
            if (closed) throw new IOException("Connection closed.");
            if (!pendingLoaded) {
                pending = store.loadPending();
                pendingLoaded = true;
                if (pending != null && !pendingRoute) {
                    // A stored pending record suspends the route until it is
                    // explicitly routed.
                    suspendedRoute = true;
                    if (proxy != null) proxy.endpoint(null);
                }
            }
            return pending;
        }
    }

    void acceptPending(LanConfiguration next, long expectedEpoch) throws Exception {
        synchronized (lifecycle) {
            if (closed || expectedEpoch != credentialEpoch
                || !next.pending()) {
                throw new IOException("The connection changed.");
            }
            // The store is written first, so a failed save leaves the cached pending record
            // unchanged. The epoch and route are not touched.
            store.savePending(next);
            pending = next;
            pendingLoaded = true;
        }
    }

    /**
     * Compares with the cached pending record, so pending() or acceptPending must have run first;
     * with no cache this is false.
     */
    boolean acceptsPending(LanConfiguration candidate, long expectedEpoch) {
        synchronized (lifecycle) {
            return !closed
                && expectedEpoch == credentialEpoch
                && pending != null
                && LanLoopbackProxy.sameCredential(candidate, pending);
        }
    }

    /**
     * Switches routing to the pending credential and lifts any suspension; the epoch is unchanged.
     */
    void routePending(LanConfiguration candidate, long expectedEpoch) throws Exception {
        synchronized (lifecycle) {
            if (!acceptsPending(candidate, expectedEpoch)) {
                throw new IOException("The pending connection changed.");
            }
            pendingRoute = true;
            suspendedRoute = false;
            if (proxy != null) proxy.endpoint(pending);
        }
    }

    void restoreActiveRoute() {
        synchronized (lifecycle) {
            // A pending record that already names a household keeps the
            // active route untouched: the pending route stays, or routing is suspended.
            if (pending != null && pending.householdId != null) {
                if (!pendingRoute) {
                    suspendedRoute = true;
                    if (proxy != null) proxy.endpoint(null);
                }
                return;
            }
            // Without a household on the pending record, routing falls back to config and any
            // suspension is lifted.
            pendingRoute = false;
            suspendedRoute = false;
            if (proxy != null) proxy.endpoint(config);
        }
    }

    /**
     * Close only the phone-to-Windows request route, leaving saved
     * credentials and the local kitchen untouched.
     */
    void suspendRoute() {
        // Also clears pendingRoute, so routing resumes only through routePending or
        // restoreActiveRoute.
        synchronized (lifecycle) {
            pendingRoute = false;
            suspendedRoute = true;
            if (proxy != null) proxy.endpoint(null);
        }
    }

    /**
     * Save the pending record with the selected household, reusing an
     * existing commit id so retries produce the same record.
     */
    LanConfiguration prepareCommit(LanConfiguration candidate,
                                   String householdId,
                                   long expectedEpoch) throws Exception {
        synchronized (lifecycle) {
            if (!acceptsPending(candidate, expectedEpoch)) {
                throw new IOException("The pending connection changed.");
            }
            // Example: a first attempt with a null commitId gets a random id; a retry passing the
            // returned record reuses that id.
            String commitId = candidate.commitId == null
                ? UUID.randomUUID().toString()
                : candidate.commitId;
            LanConfiguration committing = candidate.committing(householdId, commitId);
            // Saved before the cache is replaced, so a failed write keeps the previous pending
            // record in memory.
            store.savePending(committing);
            pending = committing;
            return committing;
        }
    }

    /**
     * Promote the exact pending commit and bump the credential epoch, so
     * checks against the old epoch fail afterwards.
     */
    void activatePending(LanConfiguration candidate, long expectedEpoch) throws Exception {
        synchronized (lifecycle) {
            if (!acceptsPending(candidate, expectedEpoch)) {
                throw new IOException("The pending connection changed.");
            }
            // The store is written first; if activate throws, config, pending, the route and the
            // epoch stay as they were.
            store.activate(candidate);
            config = candidate.activated();
            pending = null;
            pendingLoaded = true;
            pendingRoute = false;
            suspendedRoute = false;
            loaded = true;
            // This also invalidates the expectedEpoch just used, so the caller must read epoch()
            // again for later checks.
            credentialEpoch++;
            message = null;
            // config is used directly; with both route flags just cleared, route() would give the
            // same value.
            if (proxy != null) proxy.endpoint(config);
        }
    }

    /**
     * Example: suspendedRoute true gives null whatever else is set; otherwise pendingRoute with a
     * cached pending record gives that record; every other case gives config, which may be null.
     * Callers hold lifecycle.
     */
    private LanConfiguration route() {
        return suspendedRoute ? null : (pendingRoute && pending != null ? pending : config);
    }

    /**
     * Runs while commitUpdate holds lifecycle, so it must not wait on another thread that needs
     * that lock.
     */
    interface UpdateCommit {
        void execute() throws Exception;
    }

    /**
     * Run the update action under the lifecycle lock while the expected
     * credential is still the active one.
     */
    void commitUpdate(LanConfiguration expected, UpdateCommit commit) throws Exception {
        synchronized (lifecycle) {
            if (!acceptsUpdateEndpoint(expected)) {
                throw new IOException("The Windows connection changed before installation.");
            }
            commit.execute();
        }
    }

    /**
     * Variant that is never cancelled.
     */
    LanConfiguration updateEndpoint() throws Exception {
        return updateEndpoint(() -> true);
    }

    /**
     * Polled between steps; returning false ends the check.
     */
    interface UpdateContinuation {
        boolean proceed();
    }

    /**
     * Returns the saved credential bound to the first address whose info reply has version 1, the
     * same serverId and pin, and a build NativeUpdatePolicy.build accepts. Cancelling before
     * probing throws a cancel error; cancelling or a credential change during the loop stops
     * probing and ends in the unreachable error. Nothing is saved or routed here.
     */
    LanConfiguration updateEndpoint(UpdateContinuation cancelable) throws Exception {
        if (!cancelable.proceed()) {
            throw new IOException("The update status check was cancelled.");
        }
        if (!hasSaved()) {
            throw new IOException("Connect this AI app to Windows on home Wi-Fi, then check for updates. Your kitchen is kept.");
        }
        // Snapshot of config; every later check compares against it, so a concurrent pair or
        // forget aborts the loop.
        LanConfiguration candidate = config;
        if (candidate == null || closed) {
            throw new IOException("The Windows connection is unavailable.");
        }
        for (String address : updateCandidates(candidate, cancelable)) {
            HttpsURLConnection connection = null;
            try {
                if (!cancelable.proceed() || !acceptsUpdateEndpoint(candidate)) {
                    break;
                }
                connection = LanTls.open(address, candidate, "/_altavan/lan/info");
                // Registered before the timeouts and checks, so close() can disconnect it during
                // the request.
                active.add(connection);
                // Short timeouts keep an unreachable desktop from stalling the check.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2500);
                if (!cancelable.proceed() || !acceptsUpdateEndpoint(candidate)) {
                    continue;
                }
                // Any status other than 200 moves on to the next address; finally still
                // disconnects.
                if (connection.getResponseCode() != 200) continue;
                JSONObject info = readJson(connection);
                // Cancellation and the credential are checked again after parsing, since either
                // may change while the reply is awaited.
                if (info.getInt("v") != 1
                    || !candidate.serverId.equals(info.getString("serverId"))
                    || !candidate.pin.equals(info.getString("pin"))
                    || !NativeUpdatePolicy.build(info.getString("buildId"))
                    || !cancelable.proceed()
                    || !acceptsUpdateEndpoint(candidate)) {
                    continue;
                }
                return candidate.at(address);
            } catch (Exception unavailable) {
                // Try the next candidate address.
            } finally {
                if (connection != null) {
                    active.remove(connection);
                    connection.disconnect();
                }
            }
        }
        throw new IOException("Windows Altavan AI is not reachable. Keep it open on the same home Wi-Fi, then check again. Your saved kitchen is kept.");
    }

    /**
     * Saved addresses come first in stored order, then up to 16 discovered ones not already
     * listed. Example: saved [A, B] and discovered [B, C] give [A, B, C].
     */
    List<String> updateCandidates(
        LanConfiguration candidate,
        UpdateContinuation cancelable
    ) throws IOException {
        if (!cancelable.proceed()) {
            throw new IOException("The update status check was cancelled.");
        }
        List<String> addresses = new ArrayList<>(candidate.addresses);
        int inspected = 0;
        for (String address : discovered) {
            // Every discovered entry counts, repeats included, so at most 16 are looked at.
            if (inspected++ >= 16) break;
            if (!cancelable.proceed()) {
                throw new IOException("The update status check was cancelled.");
            }
            if (!addresses.contains(address)) addresses.add(address);
        }
        return addresses;
    }

    /**
     * Reports whether the local proxy runs with a guard BuildVerifier accepts, without waiting for
     * the desktop. Failures from ensureProxy or the check go to message and return false.
     */
    synchronized boolean localReady() {
        if (closed) return false;
        // Called only to load config; its result is ignored because the local proxy starts without
        // a credential.
        hasSaved();
        try {
            ensureProxy();
            boolean ready = BuildVerifier.matchesInstalledApp(proxy.guard);
            // Check Windows in the background so local controls open
            // without waiting for the network.
            if (ready && config != null) refresh();
            return ready;
        } catch (Exception failure) {
            message = failure.getMessage();
            return false;
        }
    }

    /**
     * compareAndSet lets one caller queue a reconnect; the task clears the flag when done, and a
     * rejected submit after close clears it at once.
     */
    private void refresh() {
        if (closed || !reconnecting.compareAndSet(false, true)) return;
        try {
            reconnectWorker.execute(() -> {
                try {
                    ready();
                } catch (Exception backgroundFailure) {
                    // Background reconnect failures are ignored.
                } finally {
                    reconnecting.set(false);
                }
            });
        } catch (RejectedExecutionException rejected) {
            reconnecting.set(false);
        }
    }

    /**
     * Captures the epoch, runs the network exchange without the lifecycle lock, and keeps the
     * result only if no pair, activation or forget happened meanwhile. Example: epoch 3 is
     * captured, forget moves it to 4 during the exchange, so the result is discarded with an
     * error.
     */
    synchronized void pair(String qrText) throws Exception {
        long expectedEpoch;
        synchronized (lifecycle) {
            if (closed) throw new IOException("The connection screen closed.");
            expectedEpoch = credentialEpoch;
        }
        // Parse failures from scan reach the caller before any network work.
        LanConfiguration bootstrap = LanConfiguration.scan(qrText, System.currentTimeMillis());
        LanConfiguration paired = pairing.exchange(bootstrap);
        if (paired == null) throw new IOException("Could not connect. Keep both devices on the same home Wi-Fi, leave Windows Altavan AI open, and scan a fresh connection code.");
        synchronized (lifecycle) {
            if (closed || expectedEpoch != credentialEpoch) {
                throw new IOException("The connection changed while pairing. Scan a fresh code when you are ready.");
            }
            // Saved before memory changes; if the save throws, config and the epoch stay
            // unchanged.
            store.save(paired);
            config = paired;
            loaded = true;
            credentialEpoch++;
            message = null;
            // A suspended or pending route is kept as it is.
            if (proxy != null) proxy.endpoint(route());
        }
        // Runs after the lifecycle lock is released; ensureProxy takes that lock itself and
        // re-enters the instance monitor pair already holds.
        ensureProxy();
        startDiscovery();
    }

    /**
     * Tries bootstrap addresses in order and stops at the first that completes; a non-200 reply,
     * bad JSON or any other failure moves on to the next address. It throws only when every
     * address fails.
     */
    private LanConfiguration exchangePair(LanConfiguration bootstrap) throws Exception {
        LanConfiguration configuration = null;
        for (String address : bootstrap.addresses) {
            HttpsURLConnection connection = null;
            try {
                connection = LanTls.open(address, bootstrap.pin, "/_altavan/lan/pair");
                // An address that takes the connection and never answers moves on to the next.
                connection.setReadTimeout(10_000);
                active.add(connection);
                // Checked after registering in active: an earlier close() is seen here, and a
                // later one disconnects this connection.
                if (closed) throw new IOException("Connection closed.");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                JSONObject request = new JSONObject();
                request.put("pairToken", bootstrap.credential);
                String model = Build.MODEL;
                // Falls back to a fixed label and cuts the model name to 80 characters; a
                // 100-character model sends its first 80.
                request.put("deviceName", model == null ? "Android phone" : model.substring(0, Math.min(model.length(), 80)));
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends exactly the byte count of the UTF-8 body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                if (connection.getResponseCode() != 200) throw new IOException("Pairing did not complete.");
                configuration = LanConfiguration.paired(readJson(connection), bootstrap, address);
            } catch (Exception unavailable) {
                // Try every address from the fresh code.
                continue;
            } finally {
                if (connection != null) {
                    active.remove(connection);
                    connection.disconnect();
                }
            }
            // Reached only after a successful exchange, since every failure continues before this
            // line.
            break;
        }
        if (configuration == null) {
            throw new IOException("Could not connect. Keep both devices on the same home Wi-Fi, leave Windows Altavan AI open, and scan a fresh connection code.");
        }
        return configuration;
    }

    /**
     * Blocking check: starts the proxy and discovery, then verifies saved addresses in order and,
     * failing those, up to 16 discovered ones. The first verified address wins. Discovered entries
     * are consumed by poll, so a failed one is not retried from the queue.
     */
    boolean ready() {
        if (closed) return false;
        if (!hasSaved()) return false;
        try {
            ensureProxy();
            startDiscovery();
        } catch (Exception failure) {
            message = failure.getMessage();
            return false;
        }
        LanConfiguration candidate = config;
        if (candidate == null) return false;
        for (String address : candidate.addresses) {
            if (verifyAddress(candidate, address)) return true;
            if (closed) return false;
        }
        // Fall back to addresses found by service discovery.
        for (int inspected = 0; inspected < 16; inspected++) {
            String address = discovered.poll();
            if (address == null) break;
            // Saved addresses were already tried above and are skipped here, but they still count
            // toward the 16 polls.
            if (!candidate.addresses.contains(address) && verifyAddress(candidate, address)) return true;
        }
        message = "Windows Altavan AI is not reachable. Keep it open and connect both devices to the same home Wi-Fi. The phone will reconnect automatically. Your saved kitchen is kept.";
        return false;
    }

    /**
     * Three gates must pass: the info reply matches version, serverId, pin and the exact build
     * from NativeContentStore; LanRemoteHealth.matches agrees; and, under the lock, the credential
     * is still the one being verified. Only then is config replaced and the route refreshed. Any
     * exception returns false.
     */
    private boolean verifyAddress(LanConfiguration expected, String address) {
        HttpsURLConnection connection = null;
        try {
            connection = LanTls.open(address, expected, "/_altavan/lan/info");
            // Short timeouts keep failed automatic verifications quick.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2500);
            active.add(connection);
            if (closed) return false;
            if (connection.getResponseCode() != 200) return false;
            JSONObject info = readJson(connection);
            if (info.getInt("v") != 1
                || !expected.serverId.equals(info.getString("serverId"))
                || !expected.pin.equals(info.getString("pin"))
                || !NativeContentStore.expectedBuild().equals(info.getString("buildId"))) {
                return false;
            }
            LanConfiguration verified = expected.at(address);
            if (!LanRemoteHealth.matches(
                verified,
                address,
                active,
                () -> !closed && sameCredential(expected)
            )) {
                return false;
            }
            synchronized (lifecycle) {
                if (closed || !sameCredential(expected)) return false;
                // The store is written only when the address differs from the first saved one.
                // Example: saved [A, B] and B answers, so the record bound to B is saved; A
                // answering writes nothing.
                if (!address.equals(config.addresses.get(0))) store.save(verified);
                config = verified;
                // The proxy gets route() rather than the verified record, so a suspended or
                // pending route is kept.
                proxy.endpoint(route());
                message = null;
            }
            return true;
        } catch (Exception unavailable) {
            return false;
        } finally {
            if (connection != null) {
                active.remove(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Compares with the live config, so it turns false once pair, activation or forget replaces
     * it.
     */
    private boolean sameCredential(LanConfiguration expected) {
        return LanLoopbackProxy.sameCredential(config, expected);
    }

    /**
     * Builds the proxy once: loads pending state, creates the proxy with the current route,
     * installs its guard cookie with a five-second wait, then publishes it under lifecycle. If a
     * step fails or close() intervenes, the unpublished proxy is closed in finally and proxy stays
     * null, so the next call tries again.
     */
    private synchronized void ensureProxy() throws Exception {
        if (proxy != null) return;
        // Load any pending record first so the route starts in the right state.
        try {
            pending();
        } catch (Exception pendingFailure) {
            synchronized (lifecycle) {
                if (closed) throw new IOException("The connection screen closed.");
                suspendedRoute = true;
            }
            // An unreadable pending record leaves the route suspended; the
            // local kitchen still starts.
            message = "The saved household connection needs another try. Your local kitchen is still available.";
        }
        // Obtained outside the lifecycle lock.
        NativeKitchenAssets assets = NativeContentStore.obtain(context).assets();
        LanLoopbackProxy created;
        boolean published = false;
        synchronized (lifecycle) {
            if (closed) throw new IOException("The connection screen closed.");
            created = new LanLoopbackProxy(route(), assets, this::forget, userAi, driveReader, poeReader);
            startingProxy = created;
        }
        try {
            CountDownLatch installed = new CountDownLatch(1);
            AtomicBoolean acceptedCookie = new AtomicBoolean();
            cookies.install(created.guard, accepted -> {
                acceptedCookie.set(Boolean.TRUE.equals(accepted));
                installed.countDown();
            });
            // A timeout and a false or null answer both fail; Boolean.TRUE.equals turns null into
            // false.
            if (!installed.await(5, TimeUnit.SECONDS) || !acceptedCookie.get()) {
                throw new IOException("The app connection could not start. Try again; your kitchen data is kept.");
            }
            synchronized (lifecycle) {
                if (closed) throw new IOException("The connection screen closed.");
                // Set again at publish time because routing may have changed during the cookie
                // wait.
                created.endpoint(route());
                proxy = created;
                startingProxy = null;
                // close() clears this only while it still holds this proxy's guard.
                BuildVerifier.localGuard = proxy.guard;
                published = true;
            }
        } finally {
            synchronized (lifecycle) {
                // Cleared only if it still refers to this attempt; close() may already have taken
                // it.
                if (startingProxy == created) startingProxy = null;
            }
            if (!published) created.close();
        }
    }

    /**
     * Starts DNS-SD browsing at most once at a time; a non-null discovery means it is running. If
     * discoverServices throws, or the start-failure callback fires, discovery returns to null so a
     * later call retries.
     */
    private void startDiscovery() {
        synchronized (lifecycle) {
            if (discovery != null || closed || nsd == null) return;
            discovery = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String serviceType) {}
                @Override public void onDiscoveryStopped(String serviceType) {}
                @Override public void onStartDiscoveryFailed(String serviceType, int error) { stopDiscovery(); }
                @Override public void onStopDiscoveryFailed(String serviceType, int error) {}
                @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    // Service types are compared without a trailing dot and without case.
                    if (closed
                        || !service.getServiceType().replaceAll("\\.$", "").equalsIgnoreCase("_altavan-ai._tcp")) {
                        return;
                    }
                    // Resolving is best effort; a failure only drops this candidate.
                    try {
                        SharedNsdResolver.resolve(
                            nsd,
                            LanConnection.this,
                            service,
                            () -> !closed,
                            new NsdManager.ResolveListener() {
                                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {}

                                @Override
                                public void onServiceResolved(NsdServiceInfo resolved) {
                                    // A resolved service counts only on port 33553 with a serverId
                                    // attribute equal to the active credential's, so other
                                    // desktops on the network are ignored.
                                    LanConfiguration expected = config;
                                    if (closed || expected == null || resolved.getPort() != LanConfiguration.PORT) return;
                                    byte[] serverId = null;
                                    for (Map.Entry<String, byte[]> entry : resolved.getAttributes().entrySet()) {
                                        if (entry.getKey().equalsIgnoreCase("serverId")) {
                                            serverId = entry.getValue();
                                            break;
                                        }
                                    }
                                    if (serverId == null
                                        || !expected.serverId.equals(new String(serverId, StandardCharsets.UTF_8))) {
                                        return;
                                    }
                                    List<String> candidates = ConnectDiscovery.ipv4Hosts(resolved);
                                    for (String candidate : candidates) {
                                        // At most 16 addresses are kept and repeats are skipped;
                                        // ready() drains the queue to make room.
                                        if (discovered.size() < 16 && !discovered.contains(candidate)) discovered.add(candidate);
                                    }
                                }
                            }
                        );
                    } catch (RuntimeException resolveUnavailable) {
                        // Ignored; a later announcement can be resolved again.
                    }
                }
            };
            try {
                nsd.discoverServices("_altavan-ai._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);
            } catch (RuntimeException discoveryUnavailable) {
                discovery = null;
            }
        }
    }

    /**
     * Swaps the listener out under the lock and calls NsdManager outside it; errors from stopping
     * are ignored.
     */
    private void stopDiscovery() {
        NsdManager.DiscoveryListener listener;
        synchronized (lifecycle) {
            listener = discovery;
            discovery = null;
        }
        if (listener != null) {
            try {
                nsd.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Reads the whole body as UTF-8 JSON and rejects anything over 32 KiB. Example: after 30 KiB,
     * another 4 KiB read would make 34 KiB, so it throws.
     */
    private static JSONObject readJson(HttpsURLConnection connection) throws Exception {
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 32 * 1024) throw new IOException("Invalid Windows response.");
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Erases the optional account endpoints, then clears credentials, pending state and routing
     * under the lock and bumps the epoch so earlier captured work is rejected. The loaded flags
     * are set so the lazy loaders do not read the cleared store again. If an erase throws, nothing
     * after it runs.
     */
    private void forget() throws Exception {
        // Erase local account data before clearing the saved credential.
        if (poeReader != null) poeReader.eraseLocal();
        if (driveReader != null) driveReader.eraseLocal();
        if (userAi != null) userAi.eraseLocal();
        synchronized (lifecycle) {
            credentialEpoch++;
            loaded = true;
            config = null;
            pending = null;
            pendingLoaded = true;
            pendingRoute = false;
            suspendedRoute = false;
            store.clear();
            if (proxy != null) proxy.endpoint(null);
            message = null;
        }
        // Cancel any queued update install tied to the cleared credential.
        NativeUpdateInstallState.cancelPending(context);
        // Drops discovered addresses so they are not tried later.
        discovered.clear();
    }

    @Override
    public void close() {
        LanLoopbackProxy old;
        LanLoopbackProxy starting;
        synchronized (lifecycle) {
            closed = true;
            old = proxy;
            starting = startingProxy;
            proxy = null;
            startingProxy = null;
            if (old != null && old.guard.equals(BuildVerifier.localGuard)) BuildVerifier.localGuard = null;
        }
        stopDiscovery();
        SharedNsdResolver.cancel(this);
        if (old != null) old.close();
        // starting differs from old when close() lands during ensureProxy's cookie wait.
        if (starting != null && starting != old) starting.close();
        // Abort active probes.
        for (HttpsURLConnection connection : active) connection.disconnect();
        // Interrupts a running background ready(), and later refresh() submissions are rejected.
        reconnectWorker.shutdownNow();
        discovered.clear();
    }
}
