/*
 * Runs the phone side of automatic home-network pairing with a computer. The host passes
 * kitchen-device JSON to message(), and each connection run becomes an Attempt that executes on
 * one background worker, while dialogs and events are posted to the main looper. A typical run
 * finds the computer through a saved address or discovery, runs a commit-and-reveal key exchange,
 * and shows four words for the user to approve. It then stores a pending configuration, waits for
 * a household offer and commits once membership-ready arrives. Every step re-checks current(),
 * which ties the attempt to a generation counter, foreground state, the LanConnection epoch and
 * the latest descriptor, so cancel(), pause(), close() or a changed descriptor void work in
 * flight. While no attempt runs, an incoming loop polls every six seconds for invitations the
 * computer starts.
 */
package com.altavan.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog and incoming-probe fields are plain fields that posted UI callbacks also touch, and
 * cancel() dismisses dialogs directly, so the entry points message(), resume(), pause(), cancel()
 * and close() belong on the main thread.
 */
final class AutomaticConnection implements AutoCloseable {
    /**
     * Host callbacks: emit receives the JSON progress, failed and result events; legacyQr runs
     * from the failure dialog's third button; trusted() is checked before every dialog and event.
     */
    interface Events {
        void emit(JSONObject event);
        void legacyQr();

        /**
         * Called before a connection attempt starts. Does nothing by default.
         */
        default void prepare() {
        }

        /**
         * When this returns false, posted dialogs and events return without showing or emitting
         * anything.
         */
        boolean trusted();
    }

    /**
     * Supplies the separate wire that cancelRemote() uses, because cancel() closes the attempt's
     * own wire before the remote cancel runs on the worker.
     */
    interface WireFactory {
        ConnectWire create();
    }

    /**
     * Holds the validated identity of the kitchen device from a descriptor or connect message;
     * household is null when the message has no householdId.
     */
    static final class Descriptor {
        final String id;
        final String name;
        final String household;

        Descriptor(Map<String, Object> value) {
            ConnectJson.optionalFields(value, new HashSet<>(Arrays.asList(
                            "v", "type", "deviceName", "browserDeviceId")),
                    Collections.singleton("householdId"));
            ConnectMessages.version(value);
            name = ConnectJson.string(value, "deviceName");
            // Only the exception thrown for a bad name matters here.
            ConnectCrypto.canonicalName(name);
            id = ConnectJson.string(value, "browserDeviceId");
            household = value.containsKey("householdId")
                    ? ConnectJson.string(value, "householdId") : null;
            // Both ids must pass validId, and the household is checked only when present. The
            // IllegalArgumentException reaches message()'s catch and becomes the generic failure
            // dialog.
            if (!ConnectCrypto.validId(id) || (household != null && !ConnectCrypto.validId(household))) {
                throw new IllegalArgumentException("Invalid kitchen device identity.");
            }
        }
    }

    /**
     * Like Runnable but allowed to throw, so run() and commitLocal() can pass checked network and
     * crypto failures to one handler.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * Holds the state of one connection run. current() compares its generation and epoch snapshot
     * with the live values, so a newer attempt or an epoch change voids this one without any
     * explicit signal.
     */
    private static final class Attempt {
        final long generation;
        /**
         * Not final: commit() moves it to the new LanConnection epoch after activating the pending
         * route, so the attempt stays current for its final events.
         */
        long epoch;
        final Descriptor descriptor;
        final long deadline;
        final ConnectWire wire = new ConnectWire();
        String address;
        ConnectClientIdentity identity;
        ConnectCrypto.Context context;
        ConnectCrypto.Keys keys;
        /**
         * Written on the worker and read from UI callbacks such as failed() and cancelByUser(),
         * which add its binding to the failed event.
         */
        volatile LanConfiguration pending;
        /**
         * Set once a household offer is stored locally. From then on current() and message()
         * accept a descriptor carrying this household as the same device, and run() and cancel()
         * no longer restore the active route.
         */
        volatile String offeredHousehold;
        volatile boolean cancelled;
        /**
         * Lets only the first membership-ready receipt for this attempt start commit().
         */
        final AtomicBoolean committing = new AtomicBoolean();
        ConnectDiscovery discovery;

        Attempt(long generation, long epoch, Descriptor descriptor) {
            this.generation = generation;
            this.epoch = epoch;
            this.descriptor = descriptor;
            // The whole attempt gets 180 seconds. timed() fails after that, which ends the waits
            // in discover(), approve() and handshake().
            deadline = SystemClock.elapsedRealtime() + 180_000L;
        }
    }

    private final Activity activity;
    private final LanConnection lan;
    private final Events events;
    private final WireFactory cancellationWires;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker serialises all attempts and probes. After close() calls shutdownNow(), execute
     * throws RejectedExecutionException, which run(), probeIncoming() and cancel() catch.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards changes to attempt, descriptor and generation, and every commitLocal() step, so a
     * cancel cannot fall between a current() check and the LanConnection write it protects.
     */
    private final Object lock = new Object();
    /**
     * acceptIncoming() drops an invitation when take() returns false. handshake() also passes its
     * chosen candidate to take(). The gate is cleared when the kitchen device id changes.
     */
    private final ManualInvitationGate incomingSeen = new ManualInvitationGate();
    /**
     * Kept in a field so stopIncoming() can remove exactly the Runnable that pollIncoming()
     * reposts.
     */
    private final Runnable incomingTick = this::pollIncoming;

    private volatile boolean closed;
    private volatile boolean foreground;
    /**
     * Bumped by create() and cancel(). cancelByUser() snapshots it to tell whether anything
     * started after its cancel.
     */
    private volatile long generation;
    private volatile Descriptor descriptor;
    private volatile Attempt attempt;
    /**
     * Incremented by ensureIncoming() and stopIncoming(). Probe callbacks keep the value they
     * started with and drop their result once it differs.
     */
    private volatile long incomingGeneration;
    private ConnectDiscovery incomingDiscovery;
    private volatile ConnectWire incomingWire;
    /**
     * Allows one incoming probe at a time. It is reset on the UI thread only while that probe's
     * wire is still the recorded one.
     */
    private boolean incomingProbing;
    private AlertDialog dialog;

    AutomaticConnection(Activity activity, LanConnection lan, Events events) {
        this(activity, lan, events, ConnectWire::new);
    }

    AutomaticConnection(Activity activity, LanConnection lan, Events events,
                        WireFactory cancellationWires) {
        this.activity = activity;
        this.lan = lan;
        this.events = events;
        this.cancellationWires = cancellationWires;
    }

    /**
     * Entry point for text from the kitchen device. Descriptor and connect messages replace the
     * stored descriptor: connect starts a fresh attempt, while descriptor only resumes pending or
     * active recovery. membership-ready hands its receipt to membership(), and any exception
     * becomes one generic failure dialog.
     */
    void message(String text) {
        try {
            // Null text, or text longer than 16 × 1024 = 16384 chars, is dropped without a dialog.
            if (text == null || text.length() > 16 * 1024) {
                return;
            }
            Map<String, Object> message = ConnectJson.parse(text);
            ConnectMessages.version(message);
            String type = ConnectJson.string(message, "type");
            if (type.equals("descriptor") || type.equals("connect")) {
                Descriptor next = new Descriptor(message);
                boolean changed;
                synchronized (lock) {
                    Descriptor previous = descriptor;
                    Attempt active = attempt;
                    // True when the new descriptor only gained the household this attempt was
                    // offered. For example, a previous household of null with offeredHousehold
                    // "h1" and a next household of "h1" is the expected outcome of the offer and
                    // must not cancel.
                    boolean accepted = previous != null
                            && previous.household == null
                            && active != null
                            && active.offeredHousehold != null
                            && active.offeredHousehold.equals(next.household);
                    // The first descriptor never counts as changed. After that, any change of id
                    // or name, or any household change other than the accepted one, cancels the
                    // attempt and suspends the route.
                    changed = previous != null && (!previous.id.equals(next.id)
                            || !previous.name.equals(next.name)
                            || (!Objects.equals(previous.household, next.household) && !accepted));
                    // A different kitchen device resets the one-shot incoming invitation gate.
                    if (previous != null && !previous.id.equals(next.id)) {
                        incomingSeen.clear();
                    }
                    descriptor = next;
                }
                // cancel() runs outside the lock after the new descriptor is stored, so any
                // attempt created afterwards uses the new values.
                if (changed) {
                    cancel();
                    lan.suspendRoute();
                }
                // connect() cancels any running attempt and starts anew. recover(false) does
                // nothing while an attempt exists.
                if (type.equals("connect")) {
                    events.prepare();
                    connect();
                } else {
                    recover(false);
                }
            } else if (type.equals("membership-ready")) {
                // The membership-ready message is checked for only v, type and receipt.
                ConnectJson.fields(message, "v", "type", "receipt");
                membership(ConnectMessages.object(message, "receipt"));
            }
        } catch (Exception error) {
            // No attempt is passed, so failed() shows its dialog whenever the host is in the
            // foreground and trusted() holds.
            failed(null, "The connection information changed. Try Connect again; your kitchen is kept.");
        }
    }

    /**
     * Marks the host as foreground, then lets recover(false) finish a saved pending connection or
     * report a reconnect.
     */
    void resume() {
        foreground = true;
        recover(false);
    }

    /**
     * cancel() also stops incoming probes. resume() restarts only pending or active recovery,
     * never an interrupted handshake.
     */
    void pause() {
        foreground = false;
        cancel();
    }

    /**
     * An attempt is current only if the connection is not closed, the host is in the foreground,
     * the attempt is not cancelled, and it is still the stored attempt with the same generation
     * and a current epoch. The stored descriptor must also match its id and name. The household
     * must match as well, except that an attempt started without one also matches a descriptor
     * holding its offered household.
     */
    private boolean current(Attempt value) {
        return value != null && !closed && foreground && !value.cancelled
                && attempt == value && generation == value.generation
                && lan.current(value.epoch)
                && descriptor != null
                && descriptor.id.equals(value.descriptor.id)
                && descriptor.name.equals(value.descriptor.name)
                && (Objects.equals(descriptor.household, value.descriptor.household)
                || (value.descriptor.household == null
                && Objects.equals(descriptor.household, value.offeredHousehold)));
    }

    /**
     * Adds the 180-second deadline to current(). It is used for handshake waits and as the abort
     * check passed to wire exchanges.
     */
    private boolean timed(Attempt value) {
        return current(value) && SystemClock.elapsedRealtime() < value.deadline;
    }

    /**
     * Returns null when closed, in the background, without a descriptor, or while the stored
     * attempt is still current. Otherwise it installs, under the lock, a new attempt with the next
     * generation and the present epoch.
     */
    private Attempt create() {
        synchronized (lock) {
            if (closed || !foreground || descriptor == null || attempt != null && current(attempt)) {
                return null;
            }
            // Probes stop first so an incoming invitation cannot start a second attempt during
            // this one.
            stopIncoming();
            Attempt created = new Attempt(++generation, lan.epoch(), descriptor);
            attempt = created;
            return created;
        }
    }

    /**
     * On the worker, the options are tried in order: a stored pending configuration, a ready saved
     * route with a client key fingerprint, an invitation at the saved address, and finally
     * discovery. The cancel() call first means create() normally succeeds.
     */
    private void connect() {
        cancel();
        Attempt value = create();
        if (value == null) {
            return;
        }
        progress(value, "searching", "Finding Windows Altavan AI on your home Wi-Fi…");
        showWorking(value, "Looking for Windows Altavan AI…",
                "Keep Windows Altavan AI running on the computer and both devices on the same home Wi-Fi.");
        run(value, () -> {
            LanConfiguration pending = lan.pending();
            if (pending != null) {
                try {
                    recoverPending(value, pending);
                    return;
                } catch (Exception pendingFailure) {
                    if (!current(value)) {
                        return;
                    }
                    commitLocal(value, () -> {
                        lan.restoreActiveRoute();
                        value.pending = null;
                    });
                }
            }
            // Unlike recover(), this path counts only routes with a fingerprint as reconnected, so
            // a route without one goes on to pairing.
            if (trustedAutomaticReady(value)) {
                emit(value, ConnectMessages.body("v", 2, "type", "reconnected"));
                finish(value);
                return;
            }
            if (!current(value)) {
                return;
            }
            ConnectDiscovery.Candidate remembered = rememberedInvitation(value);
            if (remembered != null) {
                handshake(value, remembered);
                return;
            }
            if (!current(value)) {
                return;
            }
            discover(value);
        });
    }

    /**
     * Silent recovery that shows no dialog and does nothing while an attempt exists. Without a
     * pending configuration it checks the active route; with one it resumes recoverPending().
     */
    private void recover(boolean interactive) {
        if (closed || !foreground || descriptor == null || attempt != null) {
            return;
        }
        Attempt value = create();
        if (value == null) {
            return;
        }
        run(value, () -> {
            LanConfiguration pending = lan.pending();
            if (pending == null) {
                if (trustedActiveReady(value)) {
                    emit(value, ConnectMessages.body("v", 2, "type", "reconnected"));
                }
                finish(value);
                return;
            }
            recoverPending(value, pending);
        });
    }

    /**
     * Fails when there is no active route, or when a route with a fingerprint belongs to another
     * device id or household; a route without a fingerprint passes those tests. The active route
     * is then restored under the lock, and it counts as ready only if lan.ready() succeeds.
     */
    private boolean trustedActiveReady(Attempt value) throws Exception {
        LanConfiguration active = lan.active();
        if (active == null
                || (active.clientKeyFingerprint != null
                && (!active.androidBrowserDeviceId.equals(value.descriptor.id)
                || !Objects.equals(active.householdId, value.descriptor.household)))) {
            return false;
        }
        commitLocal(value, lan::restoreActiveRoute);
        // current() is checked on both sides of lan.ready(), so a cancel that lands during the
        // call still yields false.
        return current(value) && lan.ready() && current(value);
    }

    /**
     * Requires a fingerprint before delegating, so connect() does not report a route without one
     * as reconnected.
     */
    private boolean trustedAutomaticReady(Attempt value) throws Exception {
        LanConfiguration active = lan.active();
        return active != null
                && active.clientKeyFingerprint != null
                && trustedActiveReady(value);
    }

    /**
     * Probing requires an idle, foreground connection with no dialog showing, a descriptor and
     * trusted(). It also requires that the active route is not already fully bound: fingerprint,
     * household and commit id present, and device id and household matching the descriptor. Any
     * missing or differing field keeps probing on.
     */
    private boolean incomingEligible() {
        if (closed || !foreground || descriptor == null || attempt != null
                || !events.trusted()
                || (dialog != null && dialog.isShowing())) {
            return false;
        }
        LanConfiguration active = lan.active();
        return active == null
                || active.clientKeyFingerprint == null
                || active.householdId == null
                || active.commitId == null
                || !Objects.equals(active.androidBrowserDeviceId, descriptor.id)
                || !Objects.equals(active.householdId, descriptor.household);
    }

    /**
     * Starts discovery once. Each candidate found is posted to probeIncoming() with this gate
     * value, and the first poll tick is posted at once.
     */
    private void ensureIncoming() {
        if (!incomingEligible() || incomingDiscovery != null) {
            return;
        }
        long gate = ++incomingGeneration;
        incomingDiscovery = new ConnectDiscovery(activity,
                candidate -> ui.post(() -> probeIncoming(candidate, null, gate)));
        incomingDiscovery.start();
        ui.post(incomingTick);
    }

    /**
     * Bumping the gate first makes in-flight probe callbacks discard their results. Then the tick,
     * discovery and any probe wire are stopped and the one-probe flag is cleared.
     */
    private void stopIncoming() {
        incomingGeneration++;
        ui.removeCallbacks(incomingTick);
        ConnectDiscovery discovery = incomingDiscovery;
        incomingDiscovery = null;
        if (discovery != null) {
            discovery.close();
        }
        ConnectWire wire = incomingWire;
        incomingWire = null;
        incomingProbing = false;
        if (wire != null) {
            wire.close();
        }
    }

    /**
     * Checked on the worker before and after the info exchange. descriptor is compared by
     * reference, so any new descriptor message, even one with equal fields, voids the probe.
     */
    private boolean incomingCurrent(long gate, Descriptor expected) {
        return !closed && foreground && incomingGeneration == gate
                && incomingDiscovery != null && attempt == null && descriptor == expected;
    }

    /**
     * Runs on the UI thread every 6 seconds while eligible, refreshing discovery and probing the
     * saved route's first address. Once not eligible it tears everything down, and only
     * ensureIncoming() restarts it.
     */
    private void pollIncoming() {
        if (!incomingEligible() || incomingDiscovery == null) {
            stopIncoming();
            return;
        }
        incomingDiscovery.refresh();
        LanConfiguration saved = lan.active();
        if (saved != null && !saved.addresses.isEmpty()) {
            probeIncoming(null, saved, incomingGeneration);
        }
        ui.postDelayed(incomingTick, 6_000L);
    }

    /**
     * Probes one address on the worker. A discovered candidate counts only if startRequested is
     * set; otherwise the saved route's first address and pin are used. The info reply becomes a
     * manual candidate that is handed to acceptIncoming() on the UI thread.
     */
    private void probeIncoming(ConnectDiscovery.Candidate discovered,
                               LanConfiguration remembered, long gate) {
        // The incomingProbing flag refuses a second probe while one runs, for example a discovery
        // hit that arrives during a poll probe.
        if (!incomingEligible() || gate != incomingGeneration || incomingProbing
                || discovered != null && !discovered.startRequested) {
            return;
        }
        Descriptor expected = descriptor;
        String address = discovered != null ? discovered.address
                : remembered.addresses.get(0);
        String pin = discovered != null ? discovered.pin : remembered.pin;
        ConnectWire wire = new ConnectWire();
        incomingWire = wire;
        incomingProbing = true;
        try {
            worker.execute(() -> {
                ConnectDiscovery.Candidate candidate = null;
                try {
                    if (!incomingCurrent(gate, expected)) {
                        return;
                    }
                    Map<String, Object> info = wire.exchange(address, pin, null,
                            "/_altavan/lan/connect/info", null, null,
                            () -> incomingCurrent(gate, expected));
                    if (incomingCurrent(gate, expected)) {
                        candidate = discovered != null
                                ? ConnectMessages.manualCandidate(info, discovered, System.currentTimeMillis())
                                : ConnectMessages.manualCandidate(info, remembered, address,
                                System.currentTimeMillis());
                    }
                } catch (Exception ignored) {
                } finally {
                    // The wire is always closed on the worker. The flags are cleared on the UI
                    // thread only if no newer probe has replaced this wire.
                    wire.close();
                    ConnectDiscovery.Candidate observed = candidate;
                    ui.post(() -> {
                        if (incomingWire == wire) {
                            incomingWire = null;
                            incomingProbing = false;
                        }
                        if (observed != null && incomingCurrent(gate, expected)) {
                            acceptIncoming(observed, gate);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A shut-down worker refuses the task, so the wire and flags are released here
            // instead.
            wire.close();
            if (incomingWire == wire) {
                incomingWire = null;
                incomingProbing = false;
            }
        }
    }

    /**
     * Rechecks the gate and eligibility and requires incomingSeen to take the candidate before
     * creating an attempt. A stored pending configuration is resumed in preference to pairing with
     * the candidate.
     */
    private void acceptIncoming(ConnectDiscovery.Candidate candidate, long gate) {
        if (incomingGeneration != gate || !incomingEligible()
                || !incomingSeen.take(candidate, System.currentTimeMillis())) {
            return;
        }
        events.prepare();
        Attempt value = create();
        if (value == null) {
            return;
        }
        // Sent directly through events rather than emit(), so it goes out before the attempt's own
        // progress events.
        events.emit(new JSONObject(ConnectMessages.body("v", 2, "type", "connect-started")));
        progress(value, "confirming",
                "Your computer requested a connection. Check its name and matching four words.");
        showWorking(value, "Your computer is connecting…",
                "Altavan will show the device name and matching four words. Your kitchen stays saved.");
        run(value, () -> {
            LanConfiguration pending = lan.pending();
            if (pending != null) {
                recoverPending(value, pending);
                return;
            }
            handshake(value, candidate);
        });
    }

    /**
     * Asks the info endpoint at the saved route's first address, using the saved pin. Any failure
     * or timeout returns null, so connect() falls back to discovery.
     */
    private ConnectDiscovery.Candidate rememberedInvitation(Attempt value) {
        LanConfiguration saved = lan.active();
        if (saved == null || saved.addresses.isEmpty() || !current(value)) {
            return null;
        }
        String address = saved.addresses.get(0);
        try {
            Map<String, Object> info = value.wire.exchange(address, saved.pin, null,
                    "/_altavan/lan/info", null, null, () -> timed(value));
            return timed(value) ? ConnectMessages.rememberedCandidate(
                    info, saved, address, System.currentTimeMillis()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Waits up to 30 seconds in 250 ms slices for a first candidate, so cancellation is noticed
     * quickly. One candidate is used directly; several are offered in a chooser dialog. Discovery
     * is closed in finally on every path.
     */
    private void discover(Attempt value) throws Exception {
        List<ConnectDiscovery.Candidate> candidates = new ArrayList<>();
        CountDownLatch first = new CountDownLatch(1);
        value.discovery = new ConnectDiscovery(activity, candidate -> {
            synchronized (candidates) {
                // Caps the list at 16 entries and ignores candidates once the attempt is no longer
                // timed.
                if (timed(value) && candidates.size() < 16) {
                    candidates.add(candidate);
                    first.countDown();
                }
            }
        });
        value.discovery.start();
        try {
            long deadline = SystemClock.elapsedRealtime() + 30_000L;
            while (timed(value) && SystemClock.elapsedRealtime() < deadline
                    && !first.await(250, TimeUnit.MILLISECONDS)) {
            }
            // No candidate, or an attempt that ended while waiting, throws the not-found
            // IOException, whose text failureMessage() shows unchanged.
            if (!timed(value) || first.getCount() != 0) {
                throw new IOException("Windows Altavan AI could not be found. Keep both apps on the same home Wi-Fi and try again.");
            }
            // Fixed pause after the first hit, so that, for example, a second computer answering
            // 800 ms later still makes the list.
            Thread.sleep(1_200L);
            List<ConnectDiscovery.Candidate> found;
            synchronized (candidates) {
                found = new ArrayList<>(candidates);
            }
            // Closed and nulled before pairing so the finally block does not close it again.
            value.discovery.close();
            value.discovery = null;
            ConnectDiscovery.Candidate selected;
            if (found.size() == 1) {
                selected = found.get(0);
            } else {
                progress(value, "confirming", "Choose your Windows computer, then compare the matching four words.");
                CountDownLatch answered = new CountDownLatch(1);
                AtomicReference<ConnectDiscovery.Candidate> choice = new AtomicReference<>();
                ui.post(() -> {
                    if (!current(value) || !events.trusted()) {
                        answered.countDown();
                        return;
                    }
                    dismiss();
                    String[] labels = new String[found.size()];
                    for (int i = 0; i < found.size(); i++) {
                        labels[i] = found.get(i).name;
                    }
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Choose your Windows computer")
                            .setItems(labels, (unused, index) -> {
                                choice.set(found.get(index));
                                answered.countDown();
                            })
                            .setNegativeButton("Cancel", (unused, unusedWhich) -> {
                                cancelByUser(value);
                                answered.countDown();
                            })
                            .setOnCancelListener(unused -> {
                                cancelByUser(value);
                                answered.countDown();
                            })
                            .show();
                });
                // If the chooser is cancelled or the attempt stops being current, the method
                // returns without throwing; cancelByUser() has already reported a cancel. A
                // chooser still open when the deadline passes ends the attempt as expired.
                while (timed(value) && !answered.await(250, TimeUnit.MILLISECONDS)) {
                }
                selected = choice.get();
                if (selected == null || !timed(value)) {
                    if (current(value) && !timed(value)) {
                        throw new IOException("The connection invitation expired. Choose Connect again on either device.");
                    }
                    return;
                }
            }
            handshake(value, selected);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Connection cancelled.");
        } finally {
            if (value.discovery != null) {
                value.discovery.close();
            }
        }
    }

    /**
     * Runs pairing against the chosen computer: info, then a commitment to a client nonce and
     * ephemeral key, then a reveal after the server's commitment arrives. It then derives keys and
     * the four words, gets approval, sends confirm and polls status until the server grants a
     * pending configuration. That grant is stored, its context accepted, and recoverPending()
     * continues to the household step.
     */
    private void handshake(Attempt value, ConnectDiscovery.Candidate selected) throws Exception {
        // Registers the chosen invitation with incomingSeen before contacting it, as a copy whose
        // startRequested flag is true.
        incomingSeen.take(new ConnectDiscovery.Candidate(selected.address, selected.serverId,
                selected.pin, selected.name, selected.sessionId, selected.expiresAt, true),
                System.currentTimeMillis());
        progress(value, "confirming", "Checking the selected computer's secure connection…");
        value.address = selected.address;
        LanConfiguration saved = lan.active();
        // A known server id presenting a different pin is refused before any exchange, leaving the
        // saved route untouched.
        if (saved != null && saved.serverId.equals(selected.serverId) && !saved.pin.equals(selected.pin)) {
            throw new IOException("The saved computer's identity changed. Your previous connection is kept. Use an explicit new connection only after checking the computer.");
        }
        // The client identity for the attempt's epoch is read under the lock, so a cancel cannot
        // slip in before it is stored.
        commitLocal(value, () -> value.identity = lan.clientIdentity(value.epoch));
        Map<String, Object> info = value.wire.exchange(selected.address, selected.pin, value.identity,
                "/_altavan/lan/info", null, null, () -> timed(value));
        value.context = ConnectMessages.context(info, selected, value.descriptor.id,
                value.descriptor.name, value.identity.fingerprint, System.currentTimeMillis());

        // init sends only the client commitment. The request call then reveals the nonce and key
        // along with the server commitment from init, and revealed() checks the reply against both
        // commitments.
        KeyPair ephemeral = ConnectCrypto.ephemeral();
        byte[] clientNonce = new byte[32];
        new SecureRandom().nextBytes(clientNonce);
        String clientNonceValue = ConnectCrypto.encode(clientNonce);
        String clientEphemeralKey = ConnectCrypto.encode(ephemeral.getPublic().getEncoded());
        // The raw nonce bytes are zeroed once encoded; only the encoded string is used after this.
        Arrays.fill(clientNonce, (byte) 0);
        String clientCommitment = value.context.clientCommit(
                clientNonceValue, clientEphemeralKey);
        Map<String, Object> initResponse = value.wire.exchange(selected.address, selected.pin, value.identity,
                "/_altavan/lan/connect/init",
                ConnectMessages.init(value.context, clientCommitment), null, () -> timed(value));
        String serverCommitment = ConnectMessages.committed(
                initResponse, value.context, clientCommitment);

        Map<String, Object> revealResponse = value.wire.exchange(selected.address, selected.pin,
                value.identity, "/_altavan/lan/connect/request",
                ConnectMessages.body("v", 2,
                        "sessionId", value.context.sessionId,
                        "requestId", value.context.requestId,
                        "contextHash", value.context.hash(),
                        "serverCommitmentHash", serverCommitment,
                        "clientNonce", clientNonceValue,
                        "clientEphemeralKey", clientEphemeralKey), null, () -> timed(value));
        String transcriptHash = ConnectMessages.revealed(revealResponse, value.context, clientCommitment,
                serverCommitment, clientNonceValue, clientEphemeralKey);
        // The shared secret comes from this side's ephemeral private key and the server's
        // ephemeral key. Its array is zeroed as soon as Keys is built from it and the
        // transcript hash.
        byte[] secret = ConnectCrypto.shared(ephemeral.getPrivate(),
                ConnectJson.string(revealResponse, "serverEphemeralKey"));
        value.keys = new ConnectCrypto.Keys(secret, transcriptHash);
        Arrays.fill(secret, (byte) 0);
        // Built from the 256-word list that words() checks.
        String phrase = value.keys.phrase(words());
        progress(value, "confirming", "Confirm the device name and matching four words on both devices.");
        // A declined or cancelled approval returns without throwing; cancelByUser() has already
        // released the attempt. One still open when the deadline passes ends it as expired.
        if (!approve(value, selected.name, phrase)) {
            if (current(value) && !timed(value)) {
                throw new IOException("The connection invitation expired. Choose Connect again on either device.");
            }
            return;
        }
        showConfirmationWait(value, selected.name, phrase);
        progress(value, "connecting", "Waiting for both devices to confirm the same four words…");
        Map<String, Object> status = value.wire.exchange(selected.address, selected.pin, value.identity,
                "/_altavan/lan/connect/confirm",
                ConnectMessages.control(value.context, value.keys, "confirm"), null, () -> timed(value));
        // Polls every 1.75 seconds until timed() fails. A pending state yields the grant and a
        // waiting state continues; rejected or any other state throws with a matching message.
        while (timed(value)) {
            if ("pending".equals(status.get("state"))) {
                LanConfiguration pending = ConnectMessages.grant(status, value.context, value.keys,
                        selected.address, System.currentTimeMillis()).originalHousehold(value.descriptor.household);
                commitLocal(value, () -> {
                    lan.acceptPending(pending, value.epoch);
                    value.pending = pending;
                });
                // Dropping the keys and context after acceptContext() also stops cancelRemote()
                // from sending a cancel for this attempt.
                acceptContext(value);
                value.keys.close();
                value.keys = null;
                value.context = null;
                recoverPending(value, pending);
                return;
            }
            String state = ConnectMessages.waiting(status, value.context, value.keys);
            if (!state.equals("waiting")) {
                throw new IOException(state.equals("rejected")
                        ? "The other device declined the connection. Your kitchen is kept."
                        : "The connection invitation expired. Choose Connect again on either device.");
            }
            Thread.sleep(1_750L);
            status = value.wire.exchange(selected.address, selected.pin, value.identity,
                    "/_altavan/lan/connect/status",
                    ConnectMessages.control(value.context, value.keys, "status"), null, () -> timed(value));
        }
        // Reached when the 180-second attempt deadline passes during the wait.
        throw new IOException("The connection invitation expired. Choose Connect again on either device.");
    }

    /**
     * Reads the word list asset, at most 16 KiB. It is refused unless the version is 1, the id
     * matches, and every word is lowercase a–z. It also needs exactly 256 distinct words and a
     * JSON words array that hashes to the fixed constant.
     */
    private List<String> words() throws Exception {
        try (InputStream input = activity.getAssets().open("connect-words.json")) {
            JSONObject source = new JSONObject(new String(NativeKitchenAssets.readBounded(
                    input, 16 * 1024), StandardCharsets.UTF_8));
            if (source.getInt("v") != 1 || !ConnectCrypto.WORDLIST.equals(source.getString("id"))) {
                throw new IOException("The app's connection word list is damaged.");
            }
            JSONArray values = source.getJSONArray("words");
            List<String> words = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                String word = values.getString(i);
                if (!word.matches("[a-z]+")) throw new IOException("The app's connection word list is damaged.");
                words.add(word);
            }
            if (words.size() != 256 || new HashSet<>(words).size() != 256
                    || !ConnectCrypto.WORDLIST_HASH
                    .equals(ConnectCrypto.hash(ConnectCrypto.utf8(values.toString())))) {
                throw new IOException("The app's connection word list is damaged.");
            }
            return words;
        }
    }

    /**
     * Shows the name and words on the UI thread while the worker waits in 250 ms slices. Returns
     * true only if Connect was pressed while the attempt was current and it is still timed
     * afterwards.
     */
    private boolean approve(Attempt value, String name, String phrase) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        AtomicBoolean approved = new AtomicBoolean();
        ui.post(() -> {
            if (!current(value) || !events.trusted()) {
                answered.countDown();
                return;
            }
            dismiss();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Connect to " + name + "?")
                    .setMessage("Check these words match on both devices:\n\n" + phrase)
                    .setPositiveButton("Connect", (unused, which) -> {
                        // A press after the attempt stopped being current leaves the latch alone;
                        // the worker then exits its loop through timed().
                        if (current(value)) {
                            approved.set(true);
                            answered.countDown();
                        }
                    })
                    .setNegativeButton("Cancel", (unused, which) -> {
                        cancelByUser(value);
                        answered.countDown();
                    })
                    .setOnCancelListener(unused -> {
                        cancelByUser(value);
                        answered.countDown();
                    })
                    .show();
        });
        while (timed(value) && !answered.await(250, TimeUnit.MILLISECONDS)) {
        }
        return timed(value) && approved.get();
    }

    /**
     * Sends the pending session binding to the context endpoint with the pending credential and
     * requires a context-accepted reply with a matching binding. The abort check also requires
     * LanConnection to still accept this pending configuration at the attempt's epoch.
     */
    private void acceptContext(Attempt value) throws Exception {
        LanConfiguration pending = value.pending;
        Map<String, Object> body = ConnectMessages.body("v", 2,
                "sessionId", pending.sessionId,
                "sessionHash", pending.sessionHash,
                "nativeDeviceId", pending.deviceId,
                "androidBrowserDeviceId", pending.androidBrowserDeviceId);
        // householdId is sent only if the descriptor had a household at pairing time.
        if (pending.originalHouseholdId != null) {
            body.put("householdId", pending.originalHouseholdId);
        }
        Map<String, Object> response = value.wire.exchange(pending.addresses.get(0), pending.pin,
                value.identity, "/_altavan/lan/connect/context", body, pending.credential,
                () -> current(value) && lan.acceptsPending(value.pending, value.epoch));
        ConnectJson.fields(response, "v", "state", "binding");
        ConnectMessages.version(response);
        ConnectMessages.same(response, "state", "context-accepted");
        ConnectMessages.binding(ConnectMessages.object(response, "binding"), pending);
    }

    /**
     * Resumes a pending configuration in three steps: it checks that the configuration belongs to
     * this device and household, re-accepts its context, and then either commits at once or polls
     * the household endpoint. An offer is validated, stored with its route and forwarded, and the
     * later membership-ready message drives commit().
     */
    private void recoverPending(Attempt value, LanConfiguration pending) throws Exception {
        progress(value, "connecting", "Restoring your confirmed Windows connection…");
        if (!pending.androidBrowserDeviceId.equals(value.descriptor.id)) {
            throw new IOException("The pending connection belongs to another kitchen device. Your current kitchen is kept.");
        }
        // Refuses a granted or original household that conflicts with the descriptor's household.
        // For example, original h1 with descriptor h2 fails unless the granted household is also
        // h2. A null descriptor household passes both tests.
        if ((pending.householdId != null && value.descriptor.household != null
                && !pending.householdId.equals(value.descriptor.household))
                || (pending.originalHouseholdId != null && value.descriptor.household != null
                && !pending.originalHouseholdId.equals(value.descriptor.household)
                && !Objects.equals(pending.householdId, value.descriptor.household))) {
            throw new IOException("This phone already belongs to another household. Its connection and kitchen are kept.");
        }
        value.pending = pending;
        // Uses the expected identity built from the stored fingerprint, so the exchange is bound
        // to the key recorded with the grant.
        value.identity = ConnectClientIdentity.expected(pending.clientKeyFingerprint);
        acceptContext(value);
        if (!current(value)) {
            return;
        }
        // A non-null commitId goes straight to commit() with the granted household, skipping the
        // wait for an offer.
        if (pending.commitId != null) {
            commit(value, pending.householdId);
            return;
        }
        progress(value, "syncing", "Connecting your household. Your saved kitchen is kept.");
        showWorking(value, "Connecting your household…",
                "Your saved kitchen stays on this phone while the confirmed devices finish connecting.");
        // This wait has its own 300-second limit and checks current() rather than timed(), so it
        // can outlast the attempt's 180-second deadline.
        long deadline = SystemClock.elapsedRealtime() + 300_000L;
        while (true) {
            Map<String, Object> response = value.wire.exchange(pending.addresses.get(0), pending.pin,
                    value.identity, "/_altavan/lan/connect/household?sessionId=" + pending.sessionId,
                    null, pending.credential,
                    () -> current(value) && lan.acceptsPending(value.pending, value.epoch));
            if ("household-offer".equals(response.get("type"))) {
                ConnectJson.optionalFields(response, new HashSet<>(Arrays.asList(
                        "v", "type", "binding", "householdId", "householdName")),
                        new HashSet<>(Arrays.asList("pairingCode", "expiresAt")));
                ConnectMessages.version(response);
                ConnectMessages.binding(ConnectMessages.object(response, "binding"), pending);
                String household = ConnectJson.string(response, "householdId");
                String householdName = ConnectJson.string(response, "householdName");
                // The household name must be 1 to 200 chars. An optional pairingCode must be six
                // A–Z or 0–9 characters, and an optional expiresAt must be a UTC timestamp with
                // milliseconds.
                if (!ConnectCrypto.validId(household) || householdName.isEmpty()
                        || householdName.length() > 200) {
                    throw new IOException("The household offer is invalid.");
                }
                if (value.descriptor.household != null
                        && !value.descriptor.household.equals(household)) {
                    throw new IOException("This phone already belongs to another household. Its connection and kitchen are kept.");
                }
                if (response.containsKey("pairingCode")
                        && !ConnectJson.string(response, "pairingCode").matches("[A-Z0-9]{6}")
                        || response.containsKey("expiresAt")
                        && !ConnectJson.string(response, "expiresAt")
                        .matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) {
                    throw new IOException("The household offer is invalid.");
                }
                LanConfiguration offered = pending.offered(household);
                // Under the lock, the offered configuration replaces the pending one,
                // offeredHousehold is set and the route switches to the offer. From this point,
                // failures no longer restore the active route.
                commitLocal(value, () -> {
                    lan.acceptPending(offered, value.epoch);
                    value.pending = offered;
                    value.offeredHousehold = household;
                    lan.routePending(offered, value.epoch);
                });
                // Forwards the offer reply itself to the host and closes the working dialog. The
                // attempt stays stored, waiting for membership-ready.
                emit(value, response);
                ui.post(() -> {
                    if (current(value)) dismiss();
                });
                return;
            }
            // Any reply that is not an offer must be a waiting state bound to this pending
            // configuration. After 300 seconds, or if the attempt ends during the 1.75-second
            // sleep, an IOException ends the attempt.
            ConnectJson.fields(response, "v", "state", "binding");
            ConnectMessages.version(response);
            ConnectMessages.same(response, "state", "waiting");
            ConnectMessages.binding(ConnectMessages.object(response, "binding"), pending);
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("The household setup is still waiting. Tap Connect again to retry; your kitchen is kept.");
            }
            Thread.sleep(1_750L);
            if (!current(value)) {
                throw new IOException("The household setup is still waiting. Tap Connect again to retry; your kitchen is kept.");
            }
        }
    }

    /**
     * For an attempt holding an offered household, the receipt is checked against its pending
     * configuration and commit() starts once. Otherwise the active route must be fully bound to
     * the descriptor; then a new attempt re-sends the active commit. A current attempt that is
     * mid-pairing (with a context) keeps running and the receipt is ignored.
     */
    private void membership(Map<String, Object> receipt) throws Exception {
        Attempt value = attempt;
        if (value != null && current(value)
                && value.pending != null
                && value.offeredHousehold != null) {
            // receipt() runs before the compareAndSet, so a bad receipt throws to message() and
            // shows the failure dialog.
            ConnectMessages.receipt(receipt, value.pending, value.offeredHousehold);
            if (value.committing.compareAndSet(false, true)) {
                run(value, () -> commit(value, value.offeredHousehold));
            }
            return;
        }
        LanConfiguration active = lan.active();
        // Requires a committed, non-pending active route with fingerprint, household and commit id
        // that belongs to the stored descriptor.
        if (active == null || active.clientKeyFingerprint == null || active.pending()
                || active.commitId == null || active.householdId == null
                || descriptor == null
                || !active.androidBrowserDeviceId.equals(descriptor.id)
                || !Objects.equals(active.householdId, descriptor.household)) {
            return;
        }
        ConnectMessages.receipt(receipt, active, active.householdId);
        if (value != null) {
            if (!current(value) || value.context != null) {
                return;
            }
            // A current attempt with no pairing context is cancelled so create() can replace it
            // with the recovery attempt.
            cancel();
        }
        Attempt recovery = create();
        if (recovery == null) {
            return;
        }
        run(recovery, () -> {
            recovery.identity = ConnectClientIdentity.expected(active.clientKeyFingerprint);
            activeAcknowledgement(recovery, active);
        });
    }

    /**
     * Re-sends the commit for an already active route and validates the reply as for a fresh
     * commit, then forwards the returned receipt. The abort check uses acceptsUpdateEndpoint
     * instead of the pending-acceptance check.
     */
    private void activeAcknowledgement(Attempt value, LanConfiguration active) throws Exception {
        Map<String, Object> body = ConnectMessages.body("v", 2,
                "sessionId", active.sessionId,
                "sessionHash", active.sessionHash,
                "nativeDeviceId", active.deviceId,
                "deviceId", active.androidBrowserDeviceId,
                "householdId", active.householdId,
                "commitId", active.commitId);
        Map<String, Object> response = value.wire.exchange(active.addresses.get(0), active.pin,
                value.identity, "/_altavan/lan/connect/commit", body, active.credential,
                () -> current(value) && lan.acceptsUpdateEndpoint(active));
        validateCommitReply(response, active, active.householdId);
        emit(value, ConnectMessages.body("v", 2, "type", "membership-committed",
                "receipt", response.get("receipt")));
        finish(value);
    }

    /**
     * The configuration returned by prepareCommit() supplies the commitId sent to the computer.
     * Only after an active reply is the pending route activated.
     */
    private void commit(Attempt value, String household) throws Exception {
        progress(value, "syncing", "Finishing your confirmed household connection…");
        commitLocal(value, () -> value.pending = lan.prepareCommit(
                value.pending, household, value.epoch));
        LanConfiguration pending = value.pending;
        Map<String, Object> body = ConnectMessages.body("v", 2,
                "sessionId", pending.sessionId,
                "sessionHash", pending.sessionHash,
                "nativeDeviceId", pending.deviceId,
                "deviceId", pending.androidBrowserDeviceId,
                "householdId", household,
                "commitId", pending.commitId);
        Map<String, Object> response = value.wire.exchange(pending.addresses.get(0), pending.pin,
                value.identity, "/_altavan/lan/connect/commit", body, pending.credential,
                () -> current(value) && lan.acceptsPending(value.pending, value.epoch));
        validateCommitReply(response, pending, household);
        // Activation and the epoch refresh happen together under the lock. Without the refresh,
        // current() would fail at the new epoch and the committed event would be dropped.
        commitLocal(value, () -> {
            lan.activatePending(pending, value.epoch);
            value.epoch = lan.epoch();
        });
        Object receipt = response.get("receipt");
        emit(value, ConnectMessages.body("v", 2, "type", "membership-committed", "receipt", receipt));
        finish(value);
    }

    /**
     * The reply is checked for these five keys, state active, the expected native device id and
     * commit id, and a receipt bound to the configuration and household.
     */
    private static void validateCommitReply(Map<String, Object> response,
                                            LanConfiguration expected, String household) {
        ConnectJson.fields(response, "v", "state", "nativeDeviceId",
                "commitId", "receipt");
        ConnectMessages.version(response);
        ConnectMessages.same(response, "state", "active");
        ConnectMessages.same(response, "nativeDeviceId", expected.deviceId);
        ConnectMessages.same(response, "commitId", expected.commitId);
        ConnectMessages.receipt(ConnectMessages.object(response, "receipt"), expected, household);
    }

    /**
     * Each local state change runs under the lock after a fresh current() check, so a cancel lands
     * either before it, making it throw, or after the whole change.
     */
    private void commitLocal(Attempt value, Work work) throws Exception {
        synchronized (lock) {
            if (!current(value)) throw new IOException("The connection was cancelled.");
            work.run();
        }
    }

    /**
     * TLS and security failures map to a fixed verification message, and IllegalArgumentException
     * maps to the changed-information text. An IOException that has a message is shown as is,
     * which is why the IOExceptions here carry user-facing text. Anything else gets the generic
     * retry text.
     */
    static String failureMessage(Exception error) {
        if (error instanceof GeneralSecurityException
                || error instanceof SSLException) {
            return "The secure device connection could not be verified. Your kitchen is kept. Choose Connect again on either device.";
        }
        if (error instanceof IllegalArgumentException) {
            return "The connection information changed. Your kitchen is kept. Choose Connect again on either device.";
        }
        return error instanceof IOException && error.getMessage() != null
                ? error.getMessage()
                : "Could not finish connecting. Keep both apps open on the same home Wi-Fi and try Connect again. Your kitchen and previous connection are kept.";
    }

    /**
     * Runs the work only if the attempt is still current. If it fails while current, the active
     * route is restored unless a household was offered, the failure is shown, a remote cancel is
     * sent and the attempt is released. The finally block cleans up after close(), or cancels when
     * the epoch moved under a still-stored attempt.
     */
    private void run(Attempt value, Work work) {
        try {
            worker.execute(() -> {
                try {
                    if (!current(value)) return;
                    work.run();
                } catch (Exception error) {
                    if (current(value)) {
                        if (value.offeredHousehold == null) {
                            synchronized (lock) {
                                if (current(value)) lan.restoreActiveRoute();
                            }
                        }
                        // Only the exception class name is logged, and only in debug builds.
                        if (BuildConfig.DEBUG) {
                            Log.w("AltavanConnect", "Native connection failed: "
                                    + error.getClass().getSimpleName());
                        }
                        failed(value, failureMessage(error));
                        cancelRemote(value);
                        // Passes false so finish() keeps the failure dialog that failed() posted
                        // earlier on the same handler.
                        finish(value, false);
                    }
                } finally {
                    if (closed) {
                        cleanup(value);
                    } else if (attempt == value && !lan.current(value.epoch)) {
                        ui.post(() -> {
                            if (attempt == value) {
                                cancel();
                                failed(null, "The saved connection changed. Try Connect again when you are ready; your kitchen is kept.");
                            }
                        });
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void showConfirmationWait(Attempt value, String name, String phrase) {
        showWorking(value, "Waiting for " + name + "…", phrase);
    }

    /**
     * Replaces any open dialog with a cancelable working dialog. It is skipped if the attempt
     * stopped being current before the UI thread ran it.
     */
    private void showWorking(Attempt value, String title, String message) {
        ui.post(() -> {
            if (!current(value) || !events.trusted()) {
                return;
            }
            dismiss();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("Cancel", (unused, which) -> cancelByUser(value))
                    .setOnCancelListener(unused -> cancelByUser(value))
                    .show();
        });
    }

    /**
     * The check runs on the UI thread, so an event queued just before a cancel is still dropped.
     */
    private void emit(Attempt value, Map<String, Object> event) {
        ui.post(() -> {
            if (current(value) && events.trusted()) {
                events.emit(new JSONObject(event));
            }
        });
    }

    /**
     * The stage must be one of the four names and the message at most 240 chars. Otherwise the
     * IllegalArgumentException ends the attempt with the changed-information text.
     */
    private void progress(Attempt value, String stage, String message) {
        if (!Arrays.asList("searching", "confirming", "connecting", "syncing").contains(stage)
                || message == null || message.length() > 240) {
            throw new IllegalArgumentException("Invalid connection progress.");
        }
        emit(value, ConnectMessages.body("v", 2, "type", "progress",
                "stage", stage, "message", message));
    }

    /**
     * The failed event is built before cancel() so it can include the pending binding. It is
     * emitted on a later UI turn only if nothing has started since, meaning generation is still
     * the value cancel() left; probing then resumes.
     */
    private void cancelByUser(Attempt value) {
        if (!current(value) || !events.trusted()) return;
        Map<String, Object> failed = ConnectMessages.body("v", 2, "type", "failed",
                "message", "Connection cancelled. Your kitchen is kept.");
        if (value.pending != null) {
            failed.put("binding", ConnectMessages.binding(value.pending));
        }
        cancel();
        long cancelledGeneration = generation;
        ui.post(() -> {
            if (!closed && foreground && generation == cancelledGeneration
                    && attempt == null && events.trusted()) {
                events.emit(new JSONObject(failed));
                ensureIncoming();
            }
        });
    }

    /**
     * Backs the failure dialog's Retry button. It emits connect-started directly, and connect()
     * cancels anything left over before starting.
     */
    private void retryByUser() {
        if (closed || !foreground || descriptor == null || !events.trusted()) {
            return;
        }
        events.prepare();
        events.emit(new JSONObject(ConnectMessages.body("v", 2, "type", "connect-started")));
        connect();
    }

    /**
     * An attempt failure shows only while that attempt is still stored; a general failure (null
     * value) shows whenever the host is in the foreground. The emitted message is cut to 240
     * chars. Dismissing the dialog by any button restarts incoming probing.
     */
    private void failed(Attempt value, String message) {
        ui.post(() -> {
            if (closed || !foreground || !events.trusted() || (value != null && attempt != value)) {
                return;
            }
            Map<String, Object> event = ConnectMessages.body("v", 2, "type", "failed",
                    "message", message.substring(0, Math.min(240, message.length())));
            if (value != null && value.pending != null) {
                event.put("binding", ConnectMessages.binding(value.pending));
            }
            events.emit(new JSONObject(event));
            dismiss();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Connection needs another try")
                    .setMessage(message)
                    .setPositiveButton("Retry connection", (unused, which) -> retryByUser())
                    .setNegativeButton("Not now", null)
                    .setNeutralButton("Other connection options", (unused, which) -> {
                        cancel();
                        events.legacyQr();
                    })
                    .setOnDismissListener(unused -> ui.post(this::ensureIncoming))
                    .show();
        });
    }

    private void finish(Attempt value) {
        finish(value, true);
    }

    /**
     * Releases the attempt on the UI thread only if it is still the stored one, then cleans it up
     * and restarts incoming probing.
     */
    private void finish(Attempt value, boolean closeDialog) {
        ui.post(() -> {
            synchronized (lock) {
                if (attempt != value) return;
                if (closeDialog) dismiss();
                attempt = null;
            }
            cleanup(value);
            ensureIncoming();
        });
    }

    /**
     * Under the lock, detaches the attempt, marks it cancelled and bumps generation so every later
     * current() check fails. The wire and discovery close at once to unblock the worker, and the
     * remote cancel and cleanup queue behind any running work.
     */
    void cancel() {
        stopIncoming();
        Attempt active;
        synchronized (lock) {
            active = attempt;
            attempt = null;
            generation++;
            if (active != null) active.cancelled = true;
        }
        dismiss();
        // Once a household offer is stored, the offered route is kept instead of restoring the
        // active one.
        if (active == null || active.offeredHousehold == null) {
            lan.restoreActiveRoute();
        }
        if (active != null) {
            if (active.discovery != null) active.discovery.close();
            active.wire.close();
            try {
                worker.execute(() -> {
                    cancelRemote(active);
                    cleanup(active);
                });
            } catch (RejectedExecutionException ignored) {
                cleanup(active);
            }
        }
    }

    /**
     * Sends a cancel only between key agreement and a pending grant, while context, keys and
     * identity all exist. It uses a fresh wire because cancel() has already closed the attempt's
     * own wire.
     */
    private void cancelRemote(Attempt value) {
        if (closed || value.pending != null
                || value.context == null || value.keys == null
                || value.identity == null) {
            return;
        }
        // Best-effort remote cancellation over a separate wire from the factory.
        try (ConnectWire cancellation = cancellationWires.create()) {
            cancellation.exchange(value.address, value.context.pin, value.identity,
                    "/_altavan/lan/connect/cancel",
                    ConnectMessages.control(value.context, value.keys, "cancel"), null,
                    () -> !closed && lan.current(value.epoch));
        } catch (Exception ignored) {
            // Failures during cancellation are ignored.
        }
    }

    /**
     * May run more than once for one attempt, for example from cancel() and from run()'s finally
     * after close(); keys are nulled after closing so they are closed only once.
     */
    private void cleanup(Attempt value) {
        value.wire.close();
        if (value.discovery != null) value.discovery.close();
        if (value.keys != null) {
            value.keys.close();
            value.keys = null;
        }
        value.context = null;
        value.identity = null;
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sets closed before cancel() so queued UI callbacks and worker checks stop. shutdownNow()
     * interrupts running work, and later execute calls are rejected and caught.
     */
    @Override
    public void close() {
        closed = true;
        foreground = false;
        cancel();
        worker.shutdownNow();
    }
}
