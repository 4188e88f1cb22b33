/*
 * Runs the content-update check, download and activation for the activity, doing network and
 * storage work on one worker thread and UI work on the UI thread. start() takes a new generation
 * token, fetches the manifest envelope, parses it with the store key, and plan() chooses between
 * downloading content and the native prerequisite path. Every UI callback is dropped unless
 * current(token) still holds. cancel(), pause() and close() advance the generation, which makes
 * all in-flight work stale, and they disconnect the registered connections on a separate cleanup
 * thread.
 */
package com.altavan.ai;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeContentUpdates implements AutoCloseable {
    enum Plan { CONTENT, NATIVE_NOTICE, NATIVE_REVIEW }
    // A newer revision is a content update; otherwise the published payload must match the active one.
    static Plan plan(NativeContentManifest active, NativeContentManifest target,
                     NativeContentManifest baseline, boolean quiet, boolean installRequested)
            throws Exception {
        if (target.revision > active.revision) {
            // targetOf is called only for its checks against the active and baseline manifests,
            // and any exception it throws aborts the plan. For example, with active revision 5,
            // target 6 gives CONTENT, while target 5 with an equal payloadHash gives NATIVE_NOTICE
            // when quiet, else NATIVE_REVIEW.
            target.targetOf(active, baseline);
            return Plan.CONTENT;
        }
        if (!target.payloadHash.equals(active.payloadHash)) {
            throw new GeneralSecurityException("The published content revision is older or does not match this app. Your kitchen is kept.");
        }
        return quiet || installRequested ? Plan.NATIVE_NOTICE : Plan.NATIVE_REVIEW;
    }
    private final MainActivity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    /**
     * Maps each open connection to the generation token that opened it, so cancel() disconnects
     * only connections older than the new generation.
     */
    private final ConcurrentMap<HttpsURLConnection, Long> connections =
            new ConcurrentHashMap<>();
    /**
     * Incremented by every start() and every cancel(), so any work holding an older token sees
     * current() return false and stops.
     */
    private volatile long generation;
    /**
     * Blocks overlapping checks and downloads, and is cleared by each terminal UI callback and by
     * cancel().
     */
    private volatile boolean busy;
    private volatile boolean closed;
    private volatile boolean foreground;
    /**
     * The dialog, text and bar fields are read and written only on the UI thread.
     */
    private AlertDialog dialog;
    private TextView text;
    private ProgressBar bar;
    NativeContentUpdates(MainActivity activity) { this.activity = activity; }
    /**
     * After close(), resume() cannot make this object active again.
     */
    void resume() { synchronized (lock) { if (!closed) foreground = true; } }
    /**
     * Leaving the foreground also cancels, so no running work outlives the visible activity.
     */
    void pause() { synchronized (lock) { foreground = false; cancel(); } }
    private boolean current(long token) {
        // The interrupt test matters because close() calls shutdownNow(), which interrupts the
        // worker thread.
        return !closed && foreground && token == generation &&
                !Thread.currentThread().isInterrupted();
    }
    /**
     * status() reports progress through publish() with no dialogs, check() asks the user before
     * downloading, and install() downloads as soon as an update is available.
     */
    void status() { start(false, true); }
    void check() { start(false, false); }
    void install() { start(true, false); }
    private void start(boolean downloadWhenAvailable, boolean automatic) {
        if (closed || busy || !foreground || !activity.allowNativeUpdates() || activity.nativeUpdateActionInProgress()) return;
        activity.stopNativeUpdateNotice();
        // The token is captured before the work is queued, and every later step compares against
        // it.
        long token = ++generation; busy = true;
        if (!automatic) progress("Checking for changed files…", true); else publish("checking", null);
        worker.execute(() -> {
            try {
                NativeContentStore store = NativeContentStore.obtain(activity);
                NativeContentManifest active = store.active();
                byte[] envelope = fetch(token);
                NativeContentManifest candidate = new NativeContentManifest(envelope, store.key);
                // automatic is passed as quiet and downloadWhenAvailable as installRequested, so a
                // silent status check never yields NATIVE_REVIEW.
                Plan plan = NativeContentUpdates.plan(active, candidate, store.baseline, automatic, downloadWhenAvailable);
                boolean available = plan == Plan.CONTENT;
                activity.runOnUiThread(() -> {
                    if (!current(token)) return;
                    busy = false; dismiss();
                    // Non-content plans go to the activity's prerequisite check, which receives
                    // true only for NATIVE_REVIEW.
                    if (!available) { activity.checkNativePrerequisite(plan == Plan.NATIVE_REVIEW); return; }
                    if (automatic) publish("update-available", candidate.releaseVersion);
                    else if (downloadWhenAvailable) download(token, envelope);
                    else {
                        // busy is set again while the question is on screen, so no second check
                        // can start. "Update now" clears busy first because download() returns
                        // early while busy is set.
                        busy = true;
                        dialog = new AlertDialog.Builder(activity)
                            .setTitle("Altavan AI update")
                            .setMessage("A verified development update is ready. Only changed application files will download. Your saved kitchen is kept.")
                            .setPositiveButton("Update now", (d, which) -> { busy = false; download(token, envelope); })
                            .setNegativeButton("Later", (d, which) -> cancel())
                            .setOnCancelListener(d -> cancel()).create();
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!current(token)) return;
                    busy = false;
                    dismiss();
                    if (automatic) publish("unavailable", null);
                    else message(friendly(e));
                });
            }
        });
    }
    private byte[] fetch(long token) throws Exception {
        // open() registers the connection under the token, and the finally block removes it again
        // whether reading succeeds or fails.
        HttpsURLConnection connection = open(NativeContentTransport.manifestUrl(), false, token);
        try {
            // 8_388_608 is 8 × 1024 × 1024, and the same limit bounds both the response check and
            // the body read.
            NativeContentTransport.response(connection, 8_388_608L);
            try (InputStream input = connection.getInputStream()) { return bounded(input, 8_388_608, token); }
        } finally { disconnect(connection); }
    }
    private byte[] bounded(InputStream input, int max, long token) throws Exception {
        // The read is stopped as soon as the token becomes stale.
        return NativeContentMetadata.read(input, max, () -> current(token));
    }
    private HttpsURLConnection open(URL url, boolean blob, long token) throws Exception {
        if (!current(token)) throw new InterruptedException();
        HttpsURLConnection connection = NativeContentTransport.open(url, blob);
        // Registration and the recheck happen under the same lock that cancel() holds. A cancel()
        // either comes first, and this code disconnects the connection, or comes after, and
        // cancel() finds and disconnects it.
        synchronized (lock) {
            if (current(token)) { connections.put(connection, token); return connection; }
        }
        connection.disconnect();
        throw new InterruptedException();
    }
    private void disconnect(HttpsURLConnection connection) {
        // Only the caller that removes the entry disconnects it, so cancel() and normal completion
        // never both disconnect the same connection.
        if (connections.remove(connection) != null) connection.disconnect();
    }
    private InputStream blob(NativeContentManifest.FileEntry entry, long token) throws Exception {
        HttpsURLConnection connection = open(NativeContentTransport.objectUrl(entry.sha256), true, token);
        try {
            NativeContentTransport.response(connection, entry.bytes);
            String length = connection.getHeaderField("Content-Length");
            // A missing Content-Length is accepted, but a present one must equal the manifest size
            // exactly. For example, entry.bytes 1200 with a header of "1199" fails.
            if (length != null && !length.equals(Long.toString(entry.bytes))) throw new IOException("A changed file has the wrong size.");
            // The returned stream owns the connection, so whoever reads it must close it to
            // deregister and disconnect.
            return new FilterInputStream(connection.getInputStream()) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { disconnect(connection); }
                }
            };
        } catch (Exception e) { disconnect(connection); throw e; }
    }
    private void download(long token, byte[] envelope) {
        if (!current(token) || busy) return;
        busy = true; progress("Preparing changed application files…", true);
        worker.execute(() -> {
            // A one-element array lets the progress lambda keep the last report time.
            final long[] last = {0};
            try {
                NativeContentStore store = NativeContentStore.obtain(activity);
                // The 30-minute deadline is compared by subtraction, which stays correct even if
                // nanoTime() wraps around.
                final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
                NativeContentManifest target = store.stage(envelope,
                        file -> blob(file, token), () -> current(token) && System.nanoTime() - deadline < 0,
                        (downloaded, size, files) -> {
                    long now = System.nanoTime();
                    // Throttle progress updates, but always report the final one.
                    if (files != 0 && now - last[0] < TimeUnit.MILLISECONDS.toNanos(250)) return;
                    last[0] = now;
                    activity.runOnUiThread(() -> {
                        if (current(token) && text != null) {
                            bar.setIndeterminate(false);
                            // 100L forces long arithmetic, and size 0 shows as 100. For example,
                            // 3_000 of 12_000 bytes sets the bar to 25.
                            bar.setProgress(size == 0 ? 100 : (int) (100L * downloaded / size));
                            text.setText("Downloading changed files: " + downloaded + " of "
                                    + size + " bytes. " + files + " files remaining.");
                        }
                    });
                });
                activity.runOnUiThread(() -> {
                    if (!current(token)) return;
                    dismiss(); busy = false;
                    // Activation receives the token check too, so a cancel during activation is
                    // still seen.
                    try { activity.activateContentUpdate(store, target, () -> current(token)); }
                    catch (Exception e) { message(friendly(e)); }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!current(token)) return;
                    busy = false;
                    dismiss();
                    message(friendly(e));
                });
            }
        });
    }
    private void publish(String state, String available) {
        if (!activity.allowNativeUpdates()) return;
        try {
            JSONObject status = new JSONObject()
                    .put("state", state)
                    .put("currentVersion", NativeUpdates.currentVersion())
                    .put("availableVersion", available == null ? JSONObject.NULL : available)
                    .put("platform", "android");
            activity.publishNativeUpdateStatus(status);
        } catch (Exception ignored) { }
    }
    private void progress(String title, boolean indeterminate) {
        dismiss();
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 20 density-independent pixels converted to physical pixels.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density); layout.setPadding(padding, padding, padding, padding);
        text = new TextView(activity); text.setText(title); layout.addView(text);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setIndeterminate(indeterminate); layout.addView(bar);
        dialog = new AlertDialog.Builder(activity).setTitle("Altavan AI update").setView(layout)
                .setNegativeButton("Cancel", (d, which) -> cancel())
                .setOnCancelListener(d -> cancel()).create(); dialog.show();
    }
    private void message(String value) {
        // This depends only on lifecycle state and not on a token, so a message whose callback
        // passed current(token) is still shown.
        if (!closed && foreground)
            new AlertDialog.Builder(activity).setTitle("Altavan AI update").setMessage(value).setPositiveButton("OK", null).show();
    }
    private static String friendly(Exception e) {
        if (e instanceof SocketTimeoutException) return "The update download timed out. Check your Internet connection and try again. Your kitchen is kept.";
        if (e instanceof InterruptedException) return "The update was cancelled. Your kitchen is kept.";
        // Other errors show their own message when they have one, which includes the plan's
        // rejection text and the size-mismatch text.
        return "The changed-files update could not be completed. "
                + (e.getMessage() == null ? "Check your Internet connection and try again." : e.getMessage());
    }
    /**
     * Clearing text and bar makes pending progress callbacks, which check text != null, skip their
     * updates.
     */
    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } text = null; bar = null; }
    void cancel() {
        synchronized (lock) {
            // Advancing the generation makes every outstanding token stale. remove(key, value)
            // drops an entry only if it still maps to that older token, so a connection already
            // removed by disconnect() is not added twice.
            long cancelled = ++generation;
            busy = false;
            List<HttpsURLConnection> stale = new ArrayList<>();
            for (Map.Entry<HttpsURLConnection, Long> entry : connections.entrySet())
                if (entry.getValue() < cancelled && connections.remove(entry.getKey(), entry.getValue()))
                    stale.add(entry.getKey());
            // Disconnecting runs on the cleanup executor, so cancel() does not wait on network
            // teardown while holding the lock.
            if (!stale.isEmpty()) cleanup.execute(() -> { for (HttpsURLConnection c : stale) try { c.disconnect(); } catch (RuntimeException ignored) { } });
        }
        dismiss();
    }
    @Override public void close() {
        synchronized (lock) {
            // The flags are set first so that current() is false before the worker is interrupted.
            // shutdown(), not shutdownNow(), lets queued disconnects still run.
            closed = true; foreground = false;
            cancel();
            worker.shutdownNow();
            cleanup.shutdown();
        }
    }
}
