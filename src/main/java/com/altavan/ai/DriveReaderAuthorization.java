/*
 * Obtains an access token limited to the Drive file scope through the Google Identity
 * authorization client and reports it, or a rejection code, to a DriveReaderJobs callback. begin,
 * refresh and cancel are posted to the main looper, so all fields are touched on one thread, and
 * only one callback is served at a time. Each attempt takes a new generation number, and every
 * asynchronous listener and timer compares its captured owner with generation before acting, so
 * results from abandoned attempts are ignored. The host activity must forward pause, resume,
 * activity results and close, which drive the consent screen, the background token hold and
 * teardown. accept and reject are the only exits, and both reset all per-attempt state.
 */
package com.altavan.ai;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.List;

final class DriveReaderAuthorization implements DriveReaderJobs.Authorization {
    static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Checked at each step; when it returns false the attempt ends with CONNECTION_CANCELLED.
     */
    interface Trusted { boolean get(); }

    private final Activity activity;
    private final Trusted trusted;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DriveReaderJobs.Callback callback;
    private AuthorizationClient client;
    private boolean interactive;
    private boolean resolution;
    private boolean foreground;
    private boolean closed;
    /**
     * Bumped when an attempt starts and again when it ends, which invalidates the owner captured
     * by earlier listeners and timers.
     */
    private long generation;
    /**
     * Request code of the open consent screen, or -1 when none is open.
     */
    private int request = -1;
    private int nextRequest = 43_800;
    /**
     * A token received while the activity was in the background, held until resume or a 15-second
     * expiry.
     */
    private String stagedToken;
    private long stagedAt;

    DriveReaderAuthorization(Activity activity, Trusted trusted) {
        this.activity = activity;
        this.trusted = trusted;
    }

    @Override public void begin(boolean user, DriveReaderJobs.Callback done) {
        handler.post(() -> beginOnMain(user, done));
    }

    @Override public void refresh(String rejectedAccessToken, DriveReaderJobs.Callback done) {
        handler.post(() -> beginOnMain(false, done, rejectedAccessToken));
    }

    private void beginOnMain(boolean user, DriveReaderJobs.Callback done) {
        beginOnMain(user, done, null);
    }

    private void beginOnMain(boolean user, DriveReaderJobs.Callback done, String rejectedAccessToken) {
        // A new request made while another is pending is refused through its own callback, and the
        // pending attempt is left untouched.
        if (closed || !foreground || !trusted.get() || callback != null) {
            done.rejected("CONNECTION_CANCELLED");
            return;
        }
        callback = done;
        interactive = user;
        final long owner = ++generation;
        // A five-minute limit on the whole attempt; it acts only if this attempt is still the
        // current one.
        handler.postDelayed(() -> {
            if (owner == generation && callback != null) reject("GOOGLE_TIMEOUT");
        }, 300_000L);
        try {
            int availability = GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(activity);
            if (availability != ConnectionResult.SUCCESS) {
                reject("PLAY_SERVICES_UNAVAILABLE");
                return;
            }
            // Only the single file scope is requested, and previously granted scopes are opted
            // out, so that receive can require the granted list to be exactly this scope.
            AuthorizationRequest scoped = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_FILE)))
                    .setOptOutIncludingGrantedScopes(true)
                    .build();
            client = Identity.getAuthorizationClient(activity);
            if (rejectedAccessToken == null) {
                authorize(owner, scoped);
            } else if (rejectedAccessToken.isEmpty() || rejectedAccessToken.length() > 32_768
                    || !rejectedAccessToken.matches("[\\x21-\\x7e]+")) {
                // Before it is cleared, the rejected token must pass the same check as new tokens:
                // 1 to 32,768 characters, all printable ASCII.
                reject("TOKEN_REJECTED");
            } else {
                // Drop the cached token before asking for a fresh one.
                client.clearToken(ClearTokenRequest.builder().setToken(rejectedAccessToken).build())
                        .addOnSuccessListener(ignored -> {
                            if (owner == generation) authorize(owner, scoped);
                        })
                        .addOnFailureListener(failure -> {
                            if (owner == generation) reject("SIGN_IN_REQUIRED");
                        });
            }
        } catch (Exception ex) {
            reject("GOOGLE_CONFIGURATION_REQUIRED");
        }
    }

    private void authorize(long owner, AuthorizationRequest scoped) {
        // authorize can run after clearToken completes, so the state is checked again; the
        // rejection is sent only while this attempt still owns generation.
        if (closed || owner != generation || callback == null || !foreground || !trusted.get()) {
            if (owner == generation) reject("CONNECTION_CANCELLED");
            return;
        }
        client.authorize(scoped)
                .addOnSuccessListener(result -> {
                    if (owner == generation) receive(result, false);
                })
                .addOnFailureListener(failure -> {
                    if (owner != generation) return;
                    // Only an ApiException with DEVELOPER_ERROR counts as a configuration problem;
                    // any other exception or status is treated as a decline.
                    boolean configuration = failure instanceof ApiException
                            && ((ApiException) failure).getStatusCode()
                            == CommonStatusCodes.DEVELOPER_ERROR;
                    reject(configuration ? "GOOGLE_CONFIGURATION_REQUIRED" : "GOOGLE_DECLINED");
                });
    }

    /**
     * Accepts only a list with exactly one entry equal to the file scope; null, empty, longer or
     * different lists all fail.
     */
    static boolean exactScopes(List<String> scopes) {
        return scopes != null && scopes.size() == 1 && DRIVE_FILE.equals(scopes.get(0));
    }

    private void receive(AuthorizationResult result, boolean fromResolution) {
        try {
            // A result from the consent screen can be delivered before resume sets foreground, so
            // fromResolution skips that check.
            if (closed || callback == null || !trusted.get() || (!foreground && !fromResolution)) {
                reject("CONNECTION_CANCELLED");
                return;
            }
            if (result == null) { reject("GOOGLE_DECLINED"); return; }
            if (result.hasResolution()) {
                // A consent screen is shown only for a user-started attempt, only in the
                // foreground and only when none is already open; a silent refresh that needs
                // consent ends with SIGN_IN_REQUIRED.
                if (!interactive || resolution || !foreground || result.getPendingIntent() == null) {
                    reject("SIGN_IN_REQUIRED");
                    return;
                }
                resolution = true;
                request = nextRequest++;
                // Codes cycle from 43,800 to 43,900: after 43,900 is handed out, nextRequest
                // becomes 43,901 and wraps back to 43,800.
                if (nextRequest > 43_900) nextRequest = 43_800;
                try {
                    activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), request,
                            null, 0, 0, 0);
                } catch (IntentSender.SendIntentException ex) {
                    reject("GOOGLE_DECLINED");
                }
                return;
            }
            if (!exactScopes(result.getGrantedScopes())) { reject("SCOPE_REJECTED"); return; }
            String token = result.getAccessToken();
            // Tokens must be 1 to 32,768 characters in the range 0x21 to 0x7e, so no whitespace or
            // control characters reach the callback.
            if (token == null || token.isEmpty() || token.length() > 32_768
                    || !token.matches("[\\x21-\\x7e]+")) {
                reject("TOKEN_REJECTED");
                return;
            }
            if (foreground) accept(token);
            else {
                // Hold the token briefly until the activity returns to the foreground.
                stagedToken = token;
                stagedAt = SystemClock.elapsedRealtime();
                final long owner = generation;
                // Fires just past the 15,000 ms window that resume accepts, so a staged token not
                // picked up in time ends the attempt.
                handler.postDelayed(() -> {
                    if (owner == generation && stagedToken != null) reject("CONNECTION_CANCELLED");
                }, 15_001L);
            }
        } catch (Exception ex) {
            reject("GOOGLE_DECLINED");
        }
    }

    boolean result(int requestCode, int result, Intent data) {
        // Codes that are not this object's open request return false, meaning they do not belong
        // here.
        if (requestCode != request || request < 0) return false;
        request = -1;
        resolution = false;
        // The code is consumed even when the attempt has already ended, so a late result is not
        // reported as unknown.
        if (closed || callback == null) return true;
        if (result != Activity.RESULT_OK || data == null) { reject("GOOGLE_DECLINED"); return true; }
        try {
            // resolution was cleared above, so a result that again needs consent can open another
            // screen only if the activity is already in the foreground.
            receive(client.getAuthorizationResultFromIntent(data), true);
        } catch (Exception ex) {
            reject("GOOGLE_DECLINED");
        }
        return true;
    }

    private void accept(String token) {
        // State is reset before the callback runs, so a begin issued from the callback finds no
        // pending attempt.
        DriveReaderJobs.Callback done = callback;
        callback = null;
        generation++;
        client = null;
        stagedToken = null;
        request = -1;
        resolution = false;
        if (done != null) done.accepted(token);
    }

    private void reject(String code) {
        DriveReaderJobs.Callback done = callback;
        callback = null;
        // Advancing generation disables every listener and timer still pending for the ended
        // attempt.
        generation++;
        client = null;
        stagedToken = null;
        int openRequest = request;
        request = -1;
        resolution = false;
        if (openRequest >= 0) {
            // Closes a consent screen still open for this attempt; failures are ignored because
            // the attempt has already ended.
            try { activity.finishActivity(openRequest); } catch (Exception ignored) {}
        }
        // done is null when no attempt is pending, so a repeated reject from a timer or from close
        // only resets state.
        if (done != null) done.rejected(code);
    }

    void resume() {
        foreground = true;
        if (stagedToken != null) {
            String token = stagedToken;
            stagedToken = null;
            long age = SystemClock.elapsedRealtime() - stagedAt;
            // A token older than 15,000 ms, a negative age, or a failed trust check ends the
            // attempt instead.
            if (age >= 0 && age <= 15_000L && trusted.get()) accept(token);
            else reject("CONNECTION_CANCELLED");
        }
        // Coming back to the foreground with the consent screen still marked open means no result
        // has arrived yet; if none arrives within 500 ms, the attempt is declined.
        if (resolution) {
            final long owner = generation;
            handler.postDelayed(() -> {
                if (owner == generation && resolution && foreground) reject("GOOGLE_DECLINED");
            }, 500L);
        }
    }

    void pause() {
        foreground = false;
        stagedToken = null;
        // A waiting attempt is cancelled on pause, except while a consent screen is open, because
        // showing that screen pauses this activity.
        if (!resolution && callback != null) reject("CONNECTION_CANCELLED");
    }

    /**
     * Posted so that cancellation runs on the main thread, in order with begin and refresh.
     */
    @Override public void cancel() { handler.post(() -> reject("CONNECTION_CANCELLED")); }

    void close() {
        closed = true;
        // Pending timers and queued work are removed before the final reject, so none of them runs
        // after close.
        handler.removeCallbacksAndMessages(null);
        reject("CONNECTION_CANCELLED");
    }
}
