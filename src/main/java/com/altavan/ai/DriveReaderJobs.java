/*
 * Keeps the Google photo-reading state behind DriveReaderEndpoint and runs the readings. handle
 * answers GET with the state (optionally for one operation) and POST actions: start-google asks
 * Authorization for a token, transcribe reads up to eight photos given as data URLs, cancel-request
 * stops the reading and any pending connection, disconnect forgets Google, erase-local removes
 * every local record. A reading is one operation with a lower-case UUID; it runs on the executor,
 * one DriveReaderProtocol per photo, one operation at a time, and its journal is saved through the
 * Repository at every stage, so a temporary Drive document left by a crash or a failed cleanup is
 * still reported after a restart and blocks new readings until Google is disconnected. All state
 * is guarded by lock; JobTokenRefresh reads and writes the package-visible fields under it.
 * Authorization callbacks arrive on the main thread and never wait; only refreshForRead, on the
 * executor, waits for one, bounded and released by cancel, erase and close.
 */
package com.altavan.ai;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class DriveReaderJobs {
    /** Obtains Google access tokens; implemented by DriveReaderAuthorization. */
    interface Authorization {
        void begin(boolean user, Callback done);
        void refresh(String rejectedAccessToken, Callback done);
        void cancel();
    }

    /** Called on the main thread, so neither method may block. */
    interface Callback {
        void accepted(String token);
        void rejected(String code);
    }

    /**
     * Stores one map: "connected", "ownerFingerprint" and "journal" (session, name, stage and,
     * while the document may exist, docId). load returns null when nothing is stored.
     */
    interface Repository {
        Map<String, Object> load() throws Exception;
        void save(Map<String, Object> value) throws Exception;
        void erase() throws Exception;
    }

    private static final String READY = "Google photo reading is ready.";
    /** Journal stages after which no temporary document can exist. */
    private static final List<String> SETTLED = Arrays.asList("READY", "CHECKING_IMPORT_SUPPORT",
            "REFRESHING_GOOGLE_PERMISSION", "STOPPED_BEFORE_IMAGE");

    final Object lock = new Object();
    boolean closed;
    /** Set by cancel-request, disconnect, erase-local and close; cleared when a reading starts. */
    boolean cancel;
    /** Bumped by erase-local; a run captures it, and a run from an older epoch changes nothing. */
    long epoch;
    String token;
    /** The Drive owner the token belongs to, learned from the journal; null until known. */
    String tokenOwnerFingerprint;
    long tokenAt;
    final DriveReaderProtocol.Clock clock;
    String connection = "disconnected";
    String message = "Connect Google to read photo text.";

    private final Repository repository;
    private final Authorization authorization;
    private final DriveReaderProtocol.Transport transport;
    private final ExecutorService executor;
    private boolean loaded;
    private boolean connected;
    private Map<String, Object> journal;
    private Map<String, Object> operation;
    private DriveReaderProtocol protocol;
    /** Callback of the begin in progress; a callback that is no longer pending is ignored. */
    private Callback pending;

    DriveReaderJobs(Repository repository, Authorization authorization, DriveReaderProtocol.Transport transport,
            DriveReaderProtocol.Clock clock, ExecutorService executor) {
        this.repository = repository; this.authorization = authorization; this.transport = transport;
        this.clock = clock; this.executor = executor;
    }

    boolean running() { return operation != null && "running".equals(operation.get("status")); }
    Map<String, Object> operation() { return operation; }

    Map<String, Object> handle(String method, Map<String, Object> body, String operationId) throws Exception {
        synchronized (lock) { load(); }
        if (method.equals("GET")) return snapshot(operationId);
        String action = UserAiData.required(body, "action", 64);
        switch (action) {
            case "start-google":
                UserAiData.fields(body, "action");
                synchronized (lock) {
                    if (closed || running()) throw new IllegalStateException();
                    if (pending == null) connect(true);
                }
                return snapshot(null);
            case "transcribe":
                UserAiData.fields(body, "action", "requestId", "images");
                return read(requestId(body), body.get("images"));
            case "cancel-request": {
                UserAiData.fields(body, "action", "requestId");
                String id = requestId(body);
                // A requestId other than the current reading's cancels nothing.
                synchronized (lock) {
                    if (id == null || (operation != null && id.equals(operation.get("id")))) stop();
                }
                return snapshot(null);
            }
            case "disconnect":
                UserAiData.fields(body, "action");
                disconnect();
                return snapshot(null);
            case "erase-local":
                UserAiData.fields(body, "action");
                eraseLocal();
                return snapshot(null);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * An optional requestId names the reading, so it must be one the endpoint's operationId query
     * can address.
     */
    private static String requestId(Map<String, Object> body) {
        if (!body.containsKey("requestId")) return null;
        String id = UserAiData.str(body, "requestId");
        if (!DriveReaderInputs.uuid(id)) throw new IllegalArgumentException();
        return id;
    }

    /** A fresh map each time, because the endpoint adds to it. */
    Map<String, Object> snapshot(String operationId) {
        synchronized (lock) {
            Map<String, Object> result = UserAiData.map("ok", true, "protocolVersion", 1, "supported", true,
                    "connection", connection, "message", message);
            if (leftover()) result.put("recovery", UserAiData.map("documentName", journal.get("name"),
                    "message", "A temporary document may remain in Google Drive. Delete it there, then disconnect "
                            + "Google and connect again to read more photos."));
            if (operation != null && (operationId == null || operationId.equals(operation.get("id")))) {
                Map<String, Object> copy = new LinkedHashMap<>(operation);
                copy.put("results", new ArrayList<>(UserAiData.list(operation.get("results"))));
                result.put("operation", copy);
            }
            return result;
        }
    }

    private Map<String, Object> read(String requestId, Object images) throws Exception {
        List<DriveReaderInputs.Image> inputs = DriveReaderInputs.parse(images);
        String id = requestId != null ? requestId : UUID.randomUUID().toString();
        boolean started = false;
        try {
            synchronized (lock) {
                // The endpoint reports this as a reading that needs attention.
                if (closed || running() || pending != null || token == null || leftover())
                    throw new IllegalStateException();
                long owner = epoch;
                // lock is held, so the task cannot look at operation before it is set below.
                executor.execute(() -> run(id, owner, inputs));
                started = true;
                cancel = false;
                operation = UserAiData.map("id", id, "status", "running", "stage", "READY",
                        "images", inputs.size(), "results", new ArrayList<>());
            }
        } finally { if (!started) DriveReaderInputs.wipe(inputs); }
        return snapshot(id);
    }

    private void run(String id, long owner, List<DriveReaderInputs.Image> images) {
        // Shared by the photos of this reading: one token refresh per reading, and the token it
        // gave is used for the photos after it.
        boolean[] refreshed = new boolean[1];
        String[] current = new String[1];
        try {
            for (DriveReaderInputs.Image image : images) {
                DriveReaderProtocol attempt;
                String expected;
                synchronized (lock) {
                    if (closed || cancel || epoch != owner || token == null) break;
                    current[0] = token;
                    expected = tokenOwnerFingerprint;
                    attempt = new DriveReaderProtocol(UUID.randomUUID().toString().replace("-", ""), transport,
                            snapshot -> journal(owner, snapshot), clock, stage -> progress(id, owner, stage), image,
                            clock.now() + DriveReaderProtocol.ATTEMPT_MS);
                    protocol = attempt;
                }
                // JobTokenRefresh must compare the refreshed token's owner with a known one, so
                // while the owner is unknown the run gets no refresher.
                DriveReaderProtocol.Outcome outcome = attempt.run(current[0], image.bytes, expected,
                        expected == null ? null : new JobTokenRefresh(this, refreshed, id, owner, expected, current));
                synchronized (lock) {
                    protocol = null;
                    if (epoch != owner) break;
                    Map<String, Object> result = UserAiData.map("status", outcome.status, "cleanup", outcome.cleanup);
                    if (outcome.rawText != null) result.put("text", outcome.rawText);
                    if (outcome.failure != null) result.put("error", outcome.failure);
                    if (outcome.status.equals("RECOVERY_REQUIRED")) result.put("documentName", outcome.name);
                    UserAiData.list(operation.get("results")).add(result);
                    // A token Google refused, or one of another account, cannot read the next photo.
                    if (Arrays.asList("ABOUT_HTTP_401", "ABOUT_OWNER_CHANGED").contains(outcome.failure)
                            && current[0].equals(token)) {
                        token = null;
                        idle();
                    }
                    if (outcome.status.equals("RECOVERY_REQUIRED")) break;
                }
            }
        } finally {
            DriveReaderInputs.wipe(images);
            synchronized (lock) {
                if (epoch == owner && operation != null && id.equals(operation.get("id")))
                    operation.put("status", "finished");
            }
        }
    }

    /**
     * The protocol's Journal. Saves are refused only after erase-local, so a closed app still
     * records how its last cleanup ended.
     */
    private void journal(long owner, DriveReaderProtocol.Snapshot snapshot) throws Exception {
        synchronized (lock) {
            if (epoch != owner) throw new IOException("The reading records were erased.");
            if (tokenOwnerFingerprint == null && !cancel && snapshot.ownerFingerprint != null)
                tokenOwnerFingerprint = snapshot.ownerFingerprint;
            Map<String, Object> entry = UserAiData.map("session", snapshot.session, "name", snapshot.name,
                    "stage", snapshot.stage);
            if (snapshot.docId != null) entry.put("docId", snapshot.docId);
            journal = entry;
            persist();
        }
    }

    private void progress(String id, long owner, String stage) {
        synchronized (lock) {
            if (epoch == owner && operation != null && id.equals(operation.get("id"))) operation.put("stage", stage);
        }
    }

    /**
     * Runs on the executor for JobTokenRefresh. Returns the new token without storing it (verified
     * does that after the owner check), or null on rejection, after 30 seconds, or once the
     * reading is cancelled, erased or closed.
     */
    String refreshForRead(String id, long runOwner, String failedToken) throws Exception {
        String[] answer = new String[1];
        boolean[] answered = new boolean[1];
        Callback done = new Callback() {
            @Override public void accepted(String value) {
                synchronized (lock) { answer[0] = value; answered[0] = true; lock.notifyAll(); }
            }
            @Override public void rejected(String code) {
                synchronized (lock) { answered[0] = true; lock.notifyAll(); }
            }
        };
        synchronized (lock) { if (!current(id, runOwner)) return null; }
        authorization.refresh(failedToken, done);
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DriveReaderProtocol.REQUEST_MS);
        synchronized (lock) {
            while (!answered[0] && current(id, runOwner)) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) break;
                lock.wait(left);
            }
            // DriveReaderAuthorization keeps an unanswered attempt pending and would refuse the
            // next begin, so it is ended here.
            if (!answered[0]) authorization.cancel();
            return answered[0] && current(id, runOwner) ? answer[0] : null;
        }
    }

    private boolean current(String id, long owner) {
        return !closed && !cancel && owner == epoch && running() && id.equals(operation.get("id"));
    }

    /** Called while resumed and trusted; gets a token without asking the user if Google was connected. */
    void restore() {
        synchronized (lock) {
            if (closed) return;
            load();
            if (connected && token == null && pending == null) connect(false);
        }
    }

    /**
     * The token is not kept while the app is in the background unless a reading uses it; restore
     * gets a fresh one.
     */
    void background() {
        synchronized (lock) {
            if (closed || running() || token == null) return;
            token = null;
            idle();
        }
    }

    void eraseLocal() throws Exception {
        synchronized (lock) {
            // The new epoch makes a run still finishing its cleanup drop its results and records.
            epoch++;
            operation = null;
            disconnect();
        }
    }

    void close() {
        synchronized (lock) {
            closed = true;
            stop();
            token = null;
        }
        // Not waited for: onDestroy runs on the main thread, and a run ends at its next check.
        executor.shutdown();
    }

    private void disconnect() throws Exception {
        synchronized (lock) {
            stop();
            token = null; tokenOwnerFingerprint = null; connected = false; journal = null; loaded = true;
            idle();
            repository.erase();
        }
    }

    /** Holds lock. Stops the reading and any pending connection and wakes a waiting refresh. */
    private void stop() {
        cancel = true;
        if (protocol != null) protocol.cancel();
        if (pending != null) {
            pending = null;
            authorization.cancel();
            idle();
        }
        lock.notifyAll();
    }

    /** Holds lock. */
    private void connect(boolean user) {
        Callback done = new Callback() {
            @Override public void accepted(String value) {
                synchronized (lock) {
                    if (pending != this) return;
                    pending = null;
                    token = value; tokenAt = clock.now();
                    connection = "ready"; message = READY;
                    // The user may have chosen another account, whose owner is learned anew.
                    if (user) tokenOwnerFingerprint = null;
                    if (connected && !user) return;
                    connected = true;
                    try { persist(); } catch (Exception ignored) { /* connected until the app closes */ }
                }
            }
            @Override public void rejected(String code) {
                synchronized (lock) {
                    if (pending != this) return;
                    pending = null;
                    idle();
                    if (token == null) message = "Google did not connect (" + code + "). Try connecting Google again.";
                }
            }
        };
        pending = done;
        connection = "connecting"; message = "Waiting for Google\u2026";
        authorization.begin(user, done);
    }

    /** Holds lock. The state shown while no connection attempt is pending. */
    private void idle() {
        if (token != null) { connection = "ready"; message = READY; return; }
        connection = connected ? "reconnect-required" : "disconnected";
        message = connected ? "Connect Google again to read photo text." : "Connect Google to read photo text.";
    }

    /** Holds lock. An unreadable store counts as empty; the next save replaces it. */
    private void load() {
        if (loaded) return;
        loaded = true;
        try {
            Map<String, Object> value = repository.load();
            if (value != null) {
                connected = Boolean.TRUE.equals(value.get("connected"));
                Object owner = value.get("ownerFingerprint");
                tokenOwnerFingerprint = owner instanceof String ? (String) owner : null;
                journal = value.get("journal") instanceof Map ? UserAiData.object(value.get("journal")) : null;
            }
        } catch (Exception unreadable) {
            connected = false;
        }
        if (token == null && pending == null) idle();
    }

    /** Holds lock. */
    private void persist() throws Exception {
        Map<String, Object> value = UserAiData.map("connected", connected);
        if (tokenOwnerFingerprint != null) value.put("ownerFingerprint", tokenOwnerFingerprint);
        if (journal != null) value.put("journal", journal);
        repository.save(value);
    }

    /** Holds lock. A journal past the start of an upload and not confirmed removed. */
    private boolean leftover() {
        if (journal == null || running()) return false;
        String stage = UserAiData.str(journal, "stage");
        return !SETTLED.contains(stage) && !DriveReaderProtocol.removalConfirmed(stage);
    }
}
