/*
 * Runs the app's Android self-update flow. A quiet status check publishes update notices to the
 * activity. A user-started check picks a manifest from the public source or the saved household
 * connection, downloads and verifies the installer in the cache folder, asks for install
 * permission if needed, and hands the file to a system installer. Work runs on single-thread
 * executors and comes back through runOnUiThread. Each cancel bumps one of two generation
 * counters, one for installs and one for status, so late callbacks and open connections from older
 * tokens are ignored or disconnected. The activity must forward resume, pause, installResult and
 * close.
 */
package com.altavan.ai;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so close() can mark the object closed, cancel the flow and shut down
 * its executors; most UI callbacks re-check the closed flag before acting.
 */
final class NativeUpdates implements AutoCloseable {
    /**
     * Request codes passed to startActivityForResult for the unknown-sources settings screen (219)
     * and the system installer confirmation (220).
     */
    static final int INSTALL_PERMISSION = 219;
    static final int INSTALL_CONFIRMATION = 220;
    /**
     * Runs the install check, download, APK verification and return checks one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A separate executor lets a quiet status check run without queueing behind a download on
     * worker.
     */
    private final ExecutorService statusWorker = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final LanConnection lan;
    private final Object lock = new Object();
    /**
     * Disconnects cancelled connections away from the calling thread, so cancel() on the UI thread
     * does not wait on network teardown.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    /**
     * Maps each open install connection to the generation token it was opened under; detach uses
     * that token to find the stale ones.
     */
    private final ConcurrentMap<HttpsURLConnection, Long> connections = new ConcurrentHashMap<>();
    /**
     * Same registry for quiet status connections, keyed against statusGeneration instead of
     * generation.
     */
    private final ConcurrentMap<HttpsURLConnection, Long> statusConnections = new ConcurrentHashMap<>();

    private volatile boolean closed;
    /**
     * Set under lock so that repeated resume calls queue at most one return check at a time.
     */
    private volatile boolean returnChecking;
    private volatile boolean foreground;
    /**
     * Install-flow token: every cancel increments it, and any task still holding an older value
     * treats itself as stale.
     */
    private volatile long generation;
    /**
     * Status-flow token, incremented by status() for each new check and by cancelStatus().
     */
    private volatile long statusGeneration;
    private volatile boolean busy;
    private volatile boolean statusBusy;
    /**
     * Set just before the settings screen opens; pause() does not cancel while it is set, and
     * resume() consumes it to continue or fail.
     */
    private volatile boolean waitingPermission;
    private volatile int sessionId = -1;
    /**
     * True once the installer handoff has been saved and started; pause() then leaves the flow
     * alone, and installResult() acts only while it is set.
     */
    private volatile boolean committed;
    /**
     * The temp APK being downloaded or verified; written on the worker and read on the UI thread,
     * hence volatile.
     */
    private volatile File staged;
    /**
     * Set on the UI thread once a newer manifest is found, read by download() and
     * prepareInstaller(), and cleared by every cancel.
     */
    private NativeUpdateSource endpoint;
    private NativeUpdateManifest available;
    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView detail;
    /**
     * Random nonce stored with the saved handoff state; installResult() passes it back to discard
     * that state when the install did not finish.
     */
    private String externalNonce;

    NativeUpdates(MainActivity activity, LanConnection lan) {
        this.activity = activity;
        this.lan = lan;
    }

    /**
     * Re-enters the foreground, queues a return check, and, if the user is coming back from the
     * permission screen, continues with the current generation only when the source is still valid
     * and installs are now allowed.
     */
    void resume() {
        foreground = true;
        verifyReturn();
        if (waitingPermission) {
            waitingPermission = false;
            if (!current(generation, endpoint)) {
                failure("The update source changed while Android permissions were open.");
            } else if (canInstall()) {
                prepareInstaller(generation);
            } else {
                failure("Android did not allow app updates. Your existing app and kitchen are unchanged.");
            }
        }
    }

    /**
     * On the worker, asks NativeUpdateInstallState whether a finished install was verified or
     * failed verification, and shows a matching toast; nothing is shown if neither holds.
     */
    private void verifyReturn() {
        synchronized (lock) {
            if (closed || returnChecking) {
                return;
            }
            returnChecking = true;
        }
        try {
            worker.execute(() -> {
                try {
                    if (NativeUpdateInstallState.consumeVerifiedOpen(activity)) {
                        activity.runOnUiThread(() -> {
                            // Re-checked on the UI thread because the activity may have paused or
                            // closed while the worker ran.
                            if (!closed && foreground) {
                                Toast.makeText(activity, "Update complete. Your kitchen is ready.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (NativeUpdateInstallState.verificationFailed(activity)) {
                        activity.runOnUiThread(() -> {
                            if (!closed && foreground) {
                                Toast.makeText(activity, "The completed update could not be verified. Your kitchen is kept. Choose Update to try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (lock) {
                        returnChecking = false;
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                returnChecking = false;
            }
        }
    }

    /**
     * Called after the installer activity returns; the nonce is read and the state cleared before
     * any work is queued, so a second call returns at the first check.
     */
    void installResult() {
        String nonce = externalNonce;
        if (!committed || nonce == null || closed) {
            return;
        }
        busy = false;
        committed = false;
        externalNonce = null;
        try {
            worker.execute(() -> {
                try {
                    // Success wins; otherwise discardExternal with this nonce decides whether the
                    // handoff is treated as unfinished and the staged reference dropped; if
                    // neither holds, no message is shown.
                    if (NativeUpdateInstallState.consumeVerifiedOpen(activity)) {
                        activity.runOnUiThread(() -> message("Update complete. Your kitchen is ready."));
                    } else if (NativeUpdateInstallState.discardExternal(activity, nonce)) {
                        activity.runOnUiThread(() -> {
                            staged = null;
                            message("The update was not completed. Your kitchen is kept. Choose Update to try again.");
                        });
                    }
                } catch (Exception ignored) {
                    // A failure here only shows a neutral notice; it does not cancel or delete
                    // anything.
                    activity.runOnUiThread(() -> message("Android has not confirmed this update. Your kitchen is kept."));
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Status is always cancelled when leaving the foreground; the install flow is cancelled only
     * when neither the settings screen nor the installer is the reason the activity left.
     */
    void pause() {
        foreground = false;
        cancelStatus();
        if (busy && !waitingPermission && !committed) {
            cancel();
        }
    }

    /**
     * Quiet status check. For example, if statusGeneration is 4, this check takes token 5; a later
     * cancelStatus raises it to 6, so every currency test against 5 fails and the old task
     * publishes nothing.
     */
    void status() {
        if (closed || busy || !foreground || !activity.allowNativeUpdates()) {
            return;
        }
        long token;
        synchronized (lock) {
            if (statusBusy) {
                return;
            }
            statusBusy = true;
            token = statusGeneration + 1;
            statusGeneration = token;
        }
        // A "checking" notice goes out before the worker starts, through the same token check.
        publishStatus(token, "checking", null);
        try {
            statusWorker.execute(() -> {
                try {
                    // An unverified build throws GeneralSecurityException here, which
                    // unavailable() maps to the "unavailable" state below.
                    installedIdentity();
                    NativeUpdateSource.Selected selected = discover(token, true);
                    if (!statusSourceCurrent(token, selected.source)) {
                        return;
                    }
                    // The installed version code is passed as BuildConfig.VERSION_CODE (26), the same
                    // value installedIdentity requires.
                    String state = NativeUpdateSource.noticeState(
                            selected.manifest.versionCode,
                            BuildConfig.VERSION_CODE,
                            selected.publicVerified);
                    // An "update-available" result is published as "native-update-required" with
                    // the manifest's nativeVersion; other states carry a null version, as
                    // statusDetail requires.
                    boolean newer = "update-available".equals(state);
                    publishStatus(
                            token,
                            newer ? "native-update-required" : state,
                            newer ? selected.manifest.nativeVersion : null,
                            selected.source);
                } catch (Exception failure) {
                    // A null target means only the token, the foreground flag and the closed flag
                    // are checked, not the endpoint.
                    if (statusCurrent(token, null)) {
                        publishStatus(token, unavailable(failure) ? "unavailable" : "offline", null);
                    }
                } finally {
                    // Only the newest token clears statusBusy, so a stale task that finishes late
                    // cannot release the flag held by a newer check.
                    synchronized (lock) {
                        if (token == statusGeneration) {
                            statusBusy = false;
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                if (token == statusGeneration) {
                    statusBusy = false;
                }
            }
        }
    }

    /**
     * A status result stays valid only while the object is open and in the foreground, the token
     * is the newest, the thread is not interrupted, and any given household target is still
     * accepted by lan.
     */
    private boolean statusCurrent(long token, LanConfiguration target) {
        return !closed
                && foreground
                && token == statusGeneration
                && !Thread.currentThread().isInterrupted()
                && (target == null || lan.acceptsUpdateEndpoint(target));
    }

    private void publishStatus(long token, String state, String version) {
        publishStatus(token, state, version, null);
    }

    private boolean statusSourceCurrent(long token, NativeUpdateSource target) {
        return statusCurrent(token, target == null ? null : target.household);
    }

    /**
     * The currency test runs again on the UI thread because the state can change between posting
     * and running; the activity's permission flag is re-read too.
     */
    private void publishStatus(long token, String state, String version, NativeUpdateSource target) {
        activity.runOnUiThread(() -> {
            if (statusSourceCurrent(token, target) && activity.allowNativeUpdates()) {
                activity.publishNativeUpdateStatus(statusDetail(state, version));
            }
        });
    }

    /**
     * statusGeneration is bumped before detach, so every registered status connection is now older
     * and is collected; doing both under lock keeps open() from registering a connection in
     * between.
     */
    private void cancelStatus() {
        synchronized (lock) {
            statusGeneration++;
            statusBusy = false;
            disconnectLater(detach(statusConnections, statusGeneration));
        }
    }

    /**
     * Removes and returns the entries whose token is below cancelledGeneration. For example, {a:3,
     * b:4} with 4 returns [a] and keeps b. remove(key, value) succeeds only if the entry is
     * unchanged, so a connection already removed by disconnect() is not returned a second time.
     */
    private static List<HttpsURLConnection> detach(
            ConcurrentMap<HttpsURLConnection, Long> registry,
            long cancelledGeneration) {
        List<HttpsURLConnection> cancelled = new ArrayList<>();
        for (Map.Entry<HttpsURLConnection, Long> entry : registry.entrySet()) {
            if (entry.getValue() < cancelledGeneration
                    && registry.remove(entry.getKey(), entry.getValue())) {
                cancelled.add(entry.getKey());
            }
        }
        return cancelled;
    }

    /**
     * Each disconnect runs on the cleanup thread, and a RuntimeException from one connection does
     * not stop the others from being closed.
     */
    private void disconnectLater(List<HttpsURLConnection> cancelled) {
        if (!cancelled.isEmpty()) {
            cleanup.execute(() -> {
                for (HttpsURLConnection connection : cancelled) {
                    try {
                        connection.disconnect();
                    } catch (RuntimeException ignored) {
                    }
                }
            });
        }
    }

    /**
     * Only the caller that removes the connection from its registry disconnects it; if detach
     * already took it, the cleanup task does it instead.
     */
    private void disconnect(HttpsURLConnection connection, boolean quiet) {
        if ((quiet ? statusConnections : connections).remove(connection) != null) {
            connection.disconnect();
        }
    }

    /**
     * Strips the "-development" suffix, so "0.2.18-development" is reported as "0.2.18".
     */
    static String currentVersion() { return BuildConfig.VERSION_NAME.replace("-development", ""); }
    static boolean updateEligible(int offeredCode, int installedCode) {
        return NativeUpdatePolicy.newer(offeredCode, installedCode);
    }

    /**
     * Both strings must pass NativeUpdatePolicy.version. Then the first three dot-separated parts
     * are compared as BigIntegers, so long digit runs cannot overflow and "10" ranks above "9":
     * 0.2.10 against 0.2.9 gives true, and equal versions give false.
     */
    static boolean versionAfter(String candidate, String current) {
        if (!NativeUpdatePolicy.version(candidate)
                || !NativeUpdatePolicy.version(current)) {
            return false;
        }
        String[] offered = candidate.split("\\.");
        String[] installed = current.split("\\.");
        for (int index = 0; index < 3; index++) {
            int order = new BigInteger(offered[index])
                    .compareTo(new BigInteger(installed[index]));
            if (order != 0) {
                return order > 0;
            }
        }
        return false;
    }

    /**
     * Builds the notice sent to the activity. The state must be one of the six listed; the two
     * offered states need a valid version, and every other state must have a null version;
     * anything else throws IllegalArgumentException.
     */
    static JSONObject statusDetail(String state, String version) {
        boolean offered = "update-available".equals(state)
                || "native-update-required".equals(state);
        if (!Arrays.asList(
                        "checking", "update-available", "native-update-required",
                        "up-to-date", "offline", "unavailable")
                .contains(state)
                || (offered && !NativeUpdatePolicy.version(version))
                || (!offered && version != null)) {
            throw new IllegalArgumentException("Invalid native update notice.");
        }
        try {
            // availableVersion is always present, written as JSONObject.NULL when there is no
            // version.
            return new JSONObject()
                    .put("state", state)
                    .put("currentVersion", currentVersion())
                    .put("availableVersion", version == null ? JSONObject.NULL : version)
                    .put("platform", "android");
        } catch (JSONException impossible) {
            // The keys and values here are all non-null strings or JSONObject.NULL, so the checked
            // exception is rewrapped as unchecked.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Reports whether a user-started update step currently holds the busy flag.
     */
    boolean actionInProgress() { return busy; }
    /**
     * Stops only the quiet status notice; an install flow in progress is untouched.
     */
    void stopNotice() { cancelStatus(); }

    /**
     * Checks, then asks the user to approve the installer download.
     */
    void check() {
        check(false);
    }

    /**
     * Checks, then downloads at once without the approval dialog if a newer manifest is found.
     */
    void install() {
        check(true);
    }

    private void check(boolean installRequested) {
        if (closed || busy || !activity.allowNativeUpdates()) {
            return;
        }
        // cancel() bumps generation and clears any earlier staged file, so the token captured
        // below belongs to this check alone.
        cancel();
        try {
            NativeUpdateInstallState.cancelPending(activity);
        } catch (RuntimeException unavailable) {
            // If pending install state cannot be cleared, the check stops before busy is set.
            message("The protected update session could not be cleared. Try again; your saved kitchen is kept.");
            return;
        }
        busy = true;
        final long token = generation;
        showProgress("Checking for updates…", true);
        worker.execute(() -> {
            try {
                installedIdentity();
                NativeUpdateSource.Selected selected = discover(token, false);
                NativeUpdateSource target = selected.source;
                NativeUpdateManifest manifest = selected.manifest;
                // The thrown InterruptedException reaches postFailure, which shows nothing once
                // the token is stale, so a cancelled check stays silent.
                if (!current(token, target)) {
                    throw new InterruptedException("The update was cancelled.");
                }
                activity.runOnUiThread(() -> {
                    if (!current(token, target) || !activity.allowNativeUpdates()) {
                        postFailure(token, "The update source changed while checking for updates.");
                        return;
                    }
                    dismiss();
                    // Only a manifest strictly newer than installed code 26 continues; otherwise
                    // the message depends on whether the public source was verified.
                    if (!NativeUpdatePolicy.newer(manifest.versionCode, BuildConfig.VERSION_CODE)) {
                        busy = false;
                        message(selected.publicVerified
                                ? "Altavan AI is up to date."
                                : "No newer household update is available. The online update check is unavailable. Your saved kitchen is kept.");
                        return;
                    }
                    // download() reads these fields rather than taking parameters, so they must be
                    // set before it is called.
                    endpoint = target;
                    available = manifest;
                    if (installRequested) {
                        // busy is cleared first because download() returns without acting while
                        // busy is true.
                        busy = false;
                        download();
                        return;
                    }
                    // The dialog states the installer size in bytes from the manifest; both Later
                    // and back lead to cancel(), which clears endpoint and available.
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Altavan AI " + manifest.nativeVersion)
                            .setMessage("This update changes the Android app itself. It requires a full Android installer ("
                                    + manifest.bytes + " bytes), which cannot be delivered as changed kitchen files. "
                                    + "Approve this specific installer download only if you want to continue. Your saved kitchen is kept; Android will also ask you to confirm installation.")
                            .setPositiveButton("Approve installer download", (d, w) -> {
                                busy = false;
                                download();
                            })
                            .setNegativeButton("Later", (d, w) -> cancel())
                            .setOnCancelListener(d -> cancel())
                            .create();
                    dialog.show();
                });
            } catch (Exception failure) {
                postFailure(token, "Could not check for updates. " + friendly(failure));
            }
        });
    }

    // Refuses updates unless this exact development build and signing certificate are installed.
    private void installedIdentity() throws Exception {
        PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // Any mismatch in version code, versionName or installed certificate digest throws
        // GeneralSecurityException; friendly() reports it as "could not be verified".
        if (NativeApkVerification.code(installed) != 26L
                || !"0.2.18-development".equals(installed.versionName)
                || !"3ffa6e45424cecf49df682baeeeb267832d535826002b269a133f6af70cfb132".equals(NativeApkVerification.installedCertificate(activity))) {
            throw new GeneralSecurityException("This installed development app could not be verified.");
        }
    }

    /**
     * Groups failures from parsing, verification, TLS and NativeOnlineUpdates response checks;
     * status reports these as "unavailable" and everything else as "offline".
     */
    private static boolean unavailable(Exception failure) {
        return failure instanceof JSONException
                || failure instanceof IllegalArgumentException
                || failure instanceof GeneralSecurityException
                || failure instanceof SSLException
                || failure instanceof NativeOnlineUpdates.InvalidResponse
                || failure instanceof NativeOnlineUpdates.Unavailable;
    }

    /**
     * Quiet requests follow the status token and household acceptance; install requests follow
     * generation and target.current(lan). A null target checks only the token, the closed flag and
     * interruption.
     */
    private boolean requestCurrent(long token, boolean quiet, NativeUpdateSource target) {
        if (quiet) {
            return statusSourceCurrent(token, target);
        }
        return !closed && token == generation
                && !Thread.currentThread().isInterrupted()
                && (target == null || target.current(lan));
    }

    // Checks the public source first, then the saved household Windows app as a fallback.
    private NativeUpdateSource.Selected discover(long token, boolean quiet) throws Exception {
        // A single deadline, with the budget chosen by quiet, bounds both sources; the public
        // fetch gets its own earlier cutoff from publicDeadline.
        long deadline = NativeOnlineUpdates.deadline(
                quiet ? NativeOnlineUpdates.STATUS_BUDGET : NativeOnlineUpdates.INSTALL_CHECK_BUDGET);
        NativeUpdateSource publicSource = NativeUpdateSource.online();
        NativeUpdateManifest publicManifest = null;
        NativeUpdateSource householdSource = null;
        NativeUpdateManifest householdManifest = null;
        try {
            publicManifest = fetchManifest(publicSource, token, quiet,
                    NativeOnlineUpdates.publicDeadline(deadline, quiet));
        } catch (Exception failure) {
            // A public failure is kept only if the request is still current and fallbackAllowed
            // accepts it; otherwise it is rethrown at once.
            if (!requestCurrent(token, quiet, null)
                    || !NativeOnlineUpdates.fallbackAllowed(failure)) {
                throw failure;
            }
        }
        if (!requestCurrent(token, quiet, null)) {
            throw new InterruptedException("The update was cancelled.");
        }
        // The household source is tried only if time remains and a saved connection exists;
        // updateEndpoint gets a supplier that turns false once the request is cancelled or the
        // deadline passes.
        if (NativeOnlineUpdates.before(deadline) && lan.hasSaved()) {
            try {
                LanConfiguration household = lan.updateEndpoint(
                        () -> requestCurrent(token, quiet, null)
                                && NativeOnlineUpdates.before(deadline));
                householdSource = NativeUpdateSource.household(household);
                householdManifest = fetchManifest(householdSource, token, quiet, deadline);
            } catch (Exception householdFailure) {
                // Household failures are swallowed unless the request went stale or was
                // interrupted, so a public manifest can still be used.
                if (!requestCurrent(token, quiet, null)
                        || householdFailure instanceof InterruptedException) {
                    throw householdFailure;
                }
            }
        }
        if (!requestCurrent(token, quiet, null)) {
            throw new InterruptedException("The update was cancelled.");
        }
        // preferPublic receives each version code, or null where that source failed; otherwise the
        // household manifest is chosen, and the third flag is true only if the public manifest was
        // also fetched.
        if (NativeOnlineUpdates.preferPublic(
                publicManifest == null ? null : publicManifest.versionCode,
                householdManifest == null ? null : householdManifest.versionCode)) {
            return new NativeUpdateSource.Selected(publicSource, publicManifest, true);
        }
        if (householdManifest == null) {
            throw new NativeOnlineUpdates.Unavailable(
                    "Updates could not be checked. Connect to the Internet and try again, or keep your household Windows app open on home Wi-Fi.");
        }
        return new NativeUpdateSource.Selected(
                householdSource, householdManifest, publicManifest != null);
    }

    private NativeUpdateManifest fetchManifest(
            NativeUpdateSource target,
            long token,
            boolean quiet,
            long deadline) throws Exception {
        // open() registers the connection under the token, and the finally block below unregisters
        // it through disconnect().
        HttpsURLConnection connection = open(target, NativeUpdatePolicy.MANIFEST_PATH, token, quiet, null);
        try {
            NativeOnlineUpdates.continued(() -> requestCurrent(token, quiet, target), deadline);
            // Public responses go through NativeOnlineUpdates.response with a 65536-byte limit;
            // household responses only need HTTP 200.
            if (target.online) {
                NativeOnlineUpdates.response(connection, NativeOnlineUpdates.MAX_MANIFEST);
            } else if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("The household update is not available right now.");
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] body = NativeOnlineUpdates.readManifest(
                        input, () -> requestCurrent(token, quiet, target), deadline);
                return new NativeUpdateManifest(new JSONObject(NativeOnlineUpdates.parseManifest(body)));
            }
        } finally {
            disconnect(connection, quiet);
        }
    }

    /**
     * Checks currency before and after creating the connection. Registration happens under lock,
     * so a cancel cannot bump the token between the check and the put without detach then seeing
     * the connection.
     */
    private HttpsURLConnection open(
            NativeUpdateSource target,
            String path,
            long token,
            boolean quiet,
            NativeUpdateManifest manifest) throws Exception {
        if (target == null || !requestCurrent(token, quiet, target)) {
            throw new InterruptedException("The update was cancelled or its source changed.");
        }
        HttpsURLConnection connection = target.open(path, manifest, quiet);
        synchronized (lock) {
            if (requestCurrent(token, quiet, target)) {
                (quiet ? statusConnections : connections).put(connection, token);
                return connection;
            }
        }
        // A connection created after the request went stale is closed here and never registered.
        connection.disconnect();
        throw new InterruptedException("The update was cancelled or its source changed.");
    }

    /**
     * Install-flow currency test that also requires a non-null target.
     */
    private boolean current(long token, NativeUpdateSource target) {
        return target != null && requestCurrent(token, false, target);
    }

    /**
     * Token, manifest and target are captured on the UI thread, so a later cancel that clears the
     * fields cannot change this run; it can only make it stale.
     */
    private void download() {
        if (closed || busy || available == null || endpoint == null || !activity.allowNativeUpdates()) {
            return;
        }
        busy = true;
        committed = false;
        final long token = generation;
        final NativeUpdateManifest manifest = available;
        final NativeUpdateSource target = endpoint;
        // The deadline starts before the task is queued, so time spent waiting on the worker
        // counts against the budget.
        long deadline = NativeOnlineUpdates.deadline(NativeOnlineUpdates.DOWNLOAD_BUDGET);
        showProgress("Downloading your update…", false);
        worker.execute(() -> {
            HttpsURLConnection connection = null;
            File partial = null;
            try {
                // The file must sit directly in cache/native-updates, and createTempFile's
                // "ai-update-" prefix and ".apk" suffix match the name pattern
                // verifiedSystemInstaller later requires.
                File root = new File(activity.getCacheDir(), "native-updates");
                if (!root.isDirectory() && !root.mkdirs()) {
                    throw new IOException("The protected update folder could not be created.");
                }
                partial = File.createTempFile("ai-update-", ".apk", root);
                // staged is set before any bytes arrive, so a cancel during the download deletes
                // the partial file.
                staged = partial;
                connection = open(target, NativeUpdatePolicy.APK_PATH, token, false, manifest);
                NativeOnlineUpdates.continued(() -> current(token, target), deadline);
                if (target.online) {
                    NativeOnlineUpdates.response(connection, manifest.bytes);
                } else if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("The update download is unavailable.");
                }
                // If present, Content-Length must be 1 to 18 digits, so parseLong cannot overflow,
                // and must equal manifest.bytes; a missing header is allowed because the size is
                // enforced while reading.
                String declared = connection.getHeaderField("Content-Length");
                if (declared != null && (!declared.matches("[0-9]{1,18}")
                        || Long.parseLong(declared) != manifest.bytes)) {
                    throw new IOException("The update has the wrong size.");
                }
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    long total = 0, lastPost = 0;
                    int count;
                    while (true) {
                        // Checked before every read, so a cancel or the deadline stops the
                        // download between chunks.
                        NativeOnlineUpdates.continued(() -> current(token, target), deadline);
                        count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        if (count == 0) {
                            continue;
                        }
                        total += count;
                        // The byte count is capped at both the manifest size and 512 MiB. Because
                        // total never exceeds 512 MiB, total * 100 below fits easily in a long.
                        if (total > manifest.bytes || total > NativeUpdatePolicy.MAX_APK) {
                            throw new IOException("The update is larger than expected.");
                        }
                        output.write(buffer, 0, count);
                        long now = SystemClock.elapsedRealtime();
                        // Progress is posted at most once every 250 ms. For example, 5,242,880 of
                        // 10,485,760 bytes posts 50.
                        if (now - lastPost > 250) {
                            lastPost = now;
                            postProgress(token, (int) (total * 100 / manifest.bytes));
                        }
                    }
                    // A stream that ends early is rejected even if no size limit was hit.
                    if (total != manifest.bytes) {
                        throw new IOException("The update download was incomplete.");
                    }
                    // Syncs the file to disk before it is verified and later handed to the
                    // installer.
                    output.getFD().sync();
                }
                NativeApkVerification.verify(activity, partial, manifest);
                if (!current(token, target)) {
                    throw new InterruptedException();
                }
                activity.runOnUiThread(() -> {
                    if (!current(token, target) || !activity.allowNativeUpdates()) {
                        cancel();
                        return;
                    }
                    // busy is cleared on the UI thread before preparePermission, which sets it
                    // again if it shows the permission dialog.
                    busy = false;
                    dismiss();
                    preparePermission(token);
                });
            } catch (Exception failure) {
                // On any failure the partial file is deleted, and postFailure reports it only if
                // this token is still current.
                delete(partial);
                postFailure(token, "The update could not be prepared. " + friendly(failure));
            } finally {
                if (connection != null) {
                    disconnect(connection, false);
                }
            }
        });
    }

    /**
     * Before API 26 there is no per-app install permission to query, so installs are treated as
     * allowed.
     */
    private boolean canInstall() { return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls(); }

    /**
     * Goes straight to the installer if installs are allowed; otherwise holds busy while the
     * permission dialog asks the user to open settings.
     */
    private void preparePermission(long token) {
        if (!current(token, endpoint) || !activity.allowNativeUpdates()) {
            return;
        }
        if (canInstall()) {
            prepareInstaller(token);
            return;
        }
        busy = true;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Allow Altavan AI updates")
                .setMessage("Android requires permission for this app to install its verified updates. Allow Altavan AI on the next screen, then return here. Your kitchen is kept.")
                .setPositiveButton("Open settings", (d, w) -> {
                    // Set before the settings screen starts, so pause() does not cancel the flow
                    // and resume() knows to continue.
                    waitingPermission = true;
                    try {
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                    } catch (RuntimeException failure) {
                        waitingPermission = false;
                        failure("Android could not open installation permissions. Your app and kitchen are unchanged.");
                    }
                })
                .setNegativeButton("Later", (d, w) -> cancel())
                .setOnCancelListener(d -> cancel()).create();
        dialog.show();
    }

    /**
     * Verifies the APK again on the worker right before handoff, since the file stayed in the
     * cache while permission was pending; a failure is reported only if the token is still
     * current.
     */
    private void prepareInstaller(long token) {
        if (!current(token, endpoint) || !activity.allowNativeUpdates()
                || staged == null || available == null) {
            if (!closed && token == generation) {
                failure("The update was cancelled or the Windows connection changed.");
            }
            return;
        }
        busy = true;
        showProgress("Android will finish your update. Choose Open to return to your kitchen.", true);
        File apk = staged;
        NativeUpdateManifest manifest = available;
        NativeUpdateSource target = endpoint;
        worker.execute(() -> {
            try {
                NativeApkVerification.verify(activity, apk, manifest);
                // Foreground is required because the next step starts the installer activity.
                if (!current(token, target) || !foreground) {
                    throw new InterruptedException();
                }
                activity.runOnUiThread(() -> {
                    if (!current(token, target) || !activity.allowNativeUpdates()) {
                        cancel();
                        return;
                    }
                    try {
                        Intent install = verifiedSystemInstaller(activity, apk);
                        // 32 random bytes, encoded by ConnectCrypto, identify this handoff in the
                        // saved install state.
                        byte[] random = new byte[32];
                        new SecureRandom().nextBytes(random);
                        String nonce = ConnectCrypto.encode(random);
                        // The check is repeated under lock so a cancel cannot slip between it and
                        // the commit.
                        synchronized (lock) {
                            if (!current(token, target) || !foreground) {
                                throw new InterruptedException();
                            }
                            // Inside commit, the handoff is saved before the installer starts. If
                            // starting fails, committed is reset and the saved state discarded
                            // before rethrowing, and the outer catch reports the failure.
                            target.commit(lan, () -> {
                                NativeUpdateInstallState.saveExternal(activity, nonce, manifest, apk);
                                committed = true;
                                externalNonce = nonce;
                                try {
                                    grantSystemInstaller(activity, install);
                                    activity.startActivityForResult(install, INSTALL_CONFIRMATION);
                                } catch (RuntimeException failure) {
                                    committed = false;
                                    NativeUpdateInstallState.discardExternal(activity, nonce);
                                    throw failure;
                                }
                            });
                        }
                        dismiss();
                    } catch (Exception failure) {
                        postFailure(token, "Android could not open its update confirmation. " + friendly(failure));
                    }
                });
            } catch (Exception failure) {
                postFailure(token, "Android could not prepare the update. " + friendly(failure));
            }
        });
    }

    /**
     * The file must exist, sit directly in cache/native-updates after canonical path resolution,
     * and match the ai-update name. The default handler for the install intent must be a system or
     * updated system app other than this one. The intent is then pinned to that activity, with
     * ClipData carrying the URI for the read grant.
     */
    static Intent verifiedSystemInstaller(Context context, File apk) throws Exception {
        File root = new File(context.getCacheDir(), "native-updates");
        if (!apk.isFile()
                || !apk.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())
                || !apk.getName().matches("ai-update-[A-Za-z0-9_-]+\\.apk")) {
            throw new IOException("The protected update file is unavailable.");
        }
        Uri uri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".native-update-files", apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ResolveInfo candidate = context.getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (candidate == null
                || candidate.activityInfo == null
                || (candidate.activityInfo.applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM
                                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
                || context.getPackageName().equals(candidate.activityInfo.packageName)) {
            throw new IOException("Android's installation confirmation could not be verified.");
        }
        intent.setComponent(new ComponentName(
                candidate.activityInfo.packageName, candidate.activityInfo.name));
        intent.setClipData(ClipData.newRawUri("Altavan AI update", uri));
        return intent;
    }

    /**
     * Re-checks the intent's action, component and FileProvider authority, and the target app's
     * system flags, before granting read access to that package alone.
     */
    static void grantSystemInstaller(Context context, Intent intent) {
        if (intent == null
                || !Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())
                || intent.getComponent() == null
                || intent.getData() == null
                || !(context.getPackageName() + ".native-update-files")
                        .equals(intent.getData().getAuthority())) {
            throw new IllegalArgumentException("Invalid update installer handoff.");
        }
        try {
            ActivityInfo candidate = context.getPackageManager().getActivityInfo(
                    intent.getComponent(), 0);
            if ((candidate.applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM
                                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
                    || context.getPackageName().equals(candidate.packageName)) {
                throw new IllegalArgumentException("Unverified update installer.");
            }
            context.grantUriPermission(
                    candidate.packageName,
                    intent.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (PackageManager.NameNotFoundException invalid) {
            // Converted to an unchecked exception so the RuntimeException handler around the
            // handoff in prepareInstaller catches it.
            throw new IllegalArgumentException("Android's update installer is unavailable.", invalid);
        }
    }

    /**
     * Replaces any open dialog. Padding is 20 dp in pixels, so a density of 2.0 gives 40 px;
     * Cancel or back cancels the flow.
     */
    private void showProgress(String text, boolean indeterminate) {
        dismiss();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        content.setPadding(pad, pad, pad, pad);
        detail = new TextView(activity);
        detail.setText(text);
        content.addView(detail);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(indeterminate);
        content.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Altavan AI update")
                .setView(content)
                .setNegativeButton("Cancel", (d, w) -> cancel())
                .setOnCancelListener(d -> cancel()).create();
        dialog.show();
    }

    /**
     * Dropped if the token is stale or the progress dialog is gone, since dismiss() sets progress
     * to null.
     */
    private void postProgress(long token, int percent) {
        activity.runOnUiThread(() -> {
            if (token == generation && !closed && progress != null) {
                progress.setIndeterminate(false);
                progress.setProgress(percent);
                detail.setText("Downloading your update… " + percent + "%");
            }
        });
    }

    /**
     * Failures from stale tokens are discarded; current ones clear busy and committed, so the
     * cancel inside failure() also removes the staged file.
     */
    private void postFailure(long token, String text) {
        activity.runOnUiThread(() -> {
            if (!closed && token == generation) {
                busy = false;
                committed = false;
                failure(text);
            }
        });
    }

    /**
     * Cancels first, which dismisses the progress dialog, then shows the text with the kitchen
     * notice appended.
     */
    private void failure(String text) {
        cancel();
        message(text + " Your saved kitchen is kept.");
    }

    /**
     * This dialog is not stored in the dialog field, so dismiss() and cancel() leave it open.
     */
    private void message(String text) {
        if (!closed && foreground && !activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity).setTitle("Altavan AI update")
                    .setMessage(text).setPositiveButton("OK", null).show();
        }
    }

    /**
     * Checks run in order. A cancellation wins first; verification-type failures come next, except
     * NativeOnlineUpdates.Unavailable, which falls through to the connection advice; timeouts come
     * after that.
     */
    private static String friendly(Exception failure) {
        if (failure instanceof InterruptedException) {
            return "The update was cancelled.";
        }
        if (unavailable(failure) && !(failure instanceof NativeOnlineUpdates.Unavailable)) {
            return "This update could not be verified. Try again later.";
        }
        if (failure instanceof SocketTimeoutException
                || failure instanceof InterruptedIOException) {
            return "The update connection took too long. Try again when the connection is stronger.";
        }
        return "Connect to the Internet and try again, or keep your household Windows app open on home Wi-Fi.";
    }

    /**
     * Clearing progress and detail makes later postProgress calls no-ops.
     */
    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        detail = null;
        progress = null;
    }

    /**
     * The public cancel also discards a committed handoff and its staged file.
     */
    void cancel() { cancel(false); }

    /**
     * Status is cancelled and generation bumped, and every install connection is detached. With
     * keepCommitted and a committed handoff, the staged APK and saved state are kept for the
     * installer; otherwise the file is deleted and any saved handoff that has not been installed
     * is discarded.
     */
    private void cancel(boolean keepCommitted) {
        cancelStatus();
        synchronized (lock) {
            generation++;
            busy = false;
            waitingPermission = false;
            disconnectLater(detach(connections, generation));
            if (sessionId >= 0 && (!committed || !keepCommitted)) {
                try {
                    activity.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                }
            }
            if (!keepCommitted || !committed) {
                delete(staged);
                staged = null;
                if (sessionId >= 0) {
                    NativeUpdateInstallState.clear(activity);
                }
                // Uses the nonce stored in preferences, not externalNonce, so state saved by an
                // earlier session is also cleared; errors are ignored.
                if (NativeUpdateInstallState.external(activity)
                        && !NativeUpdateInstallState.installed(activity)) {
                    try {
                        NativeUpdateInstallState.discardExternal(activity,
                                NativeUpdateInstallState.preferences(activity).getString("nonce", null));
                    } catch (Exception ignored) {
                    }
                }
            }
            // Cleared in every case, so download() cannot run again without a fresh check.
            available = null; endpoint = null;
        }
        dismiss();
    }

    /**
     * Deletes only regular files, and the result of delete() is ignored.
     */
    private static void delete(File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * closed is set first so pending UI callbacks drop out. cancel(true) keeps a committed
     * handoff. shutdownNow interrupts running tasks, which requestCurrent sees as interruption,
     * while cleanup.shutdown lets queued disconnects finish.
     */
    @Override public void close() {
        synchronized (lock) {
            closed = true;
            cancel(true);
            worker.shutdownNow();
            statusWorker.shutdownNow();
            cleanup.shutdown();
        }
    }
}
