/*
 * Receives the Android package installer's status for an app update and always ends by reopening
 * the kitchen screen. Every incoming intent first has to match the recorded update session in
 * NativeUpdateInstallState. If the update is already installed, the kitchen opens at once. A
 * pending-user-action status launches the system installer's confirmation, but only after it
 * resolves to a system app other than this one. On the return resume, a spinner shows and the
 * activity polls for the installed state every 250 ms for up to 30 s. openKitchen is the single
 * exit: it runs at most once, replaces the task with MainActivity and finishes.
 */
package com.altavan.ai;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class NativeUpdateResultActivity extends Activity {
    /**
     * Bound to the main looper, so recheck always runs on the UI thread; its callbacks are removed
     * on pause, on destroy and when the kitchen opens.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable recheck = this::checkInstallerReturn;
    /**
     * Kept in the instance state so that a recreated activity neither launches a second
     * confirmation nor skips polling on resume.
     */
    private boolean confirmationStarted;
    private boolean resumed;
    /**
     * Set only by openKitchen; once true, handle, failure and the polling all return early, so
     * MainActivity is started at most once per instance.
     */
    private boolean returnStarted;
    /**
     * Measured on elapsedRealtime, which is monotonic, so changes to the wall clock cannot stretch
     * or cut the wait.
     */
    private long returnDeadline;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On a first launch saved is null, so no confirmation counts as started.
        confirmationStarted = saved != null
            && saved.getBoolean("confirmationStarted", false);
        handle(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // checkInstallerReturn reads getIntent(), so storing the newest intent makes polling judge
        // the latest installer result rather than the one that launched the activity.
        setIntent(intent);
        handle(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putBoolean("confirmationStarted", confirmationStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume(){
        super.onResume();
        resumed = true;
        // Every resume after a launched confirmation restarts a full 30 s window: a resume at time
        // t polls at t, t+250 ms and so on until t+30000 ms.
        if(confirmationStarted && !returnStarted){
            showWaiting();
            returnDeadline = SystemClock.elapsedRealtime() + 30000L;
            handler.post(recheck);
        }
    }

    @Override
    protected void onPause(){
        // Clearing this makes a recheck that is already running or queued return without acting
        // while the activity is paused.
        resumed = false;
        handler.removeCallbacks(recheck);
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        handler.removeCallbacks(recheck);
        super.onDestroy();
    }

    private void handle(Intent intent){
        if(returnStarted) return;
        // A result from another or a stale session never proceeds to the status handling and
        // always ends in the kitchen.
        if(!NativeUpdateInstallState.matches(this, intent)){
            failure("Android did not return a matching update session. Your saved kitchen is kept.");
            return;
        }
        // The installed state wins over the reported status, so an installed update opens the
        // kitchen whatever status came with it.
        if(reopenInstalled(intent)) return;
        // An intent without a status defaults to STATUS_FAILURE and falls into the failure branch.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );
        if(status == PackageInstaller.STATUS_PENDING_USER_ACTION){
            // A repeated pending-action intent while a confirmation is already open is ignored, so
            // the user is never shown a second prompt.
            if(confirmationStarted) return;
            int session = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                -1
            );
            // A missing session id arrives as -1, and ownsSession decides whether that or any
            // other id still belongs to this app.
            if(!NativeUpdateInstallState.ownsSession(this, session)){
                failure("The update session is no longer available. Check for updates again.");
                return;
            }
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ResolveInfo resolved = confirm == null
                ? null
                : getPackageManager().resolveActivity(confirm, 0);
            // Only hand the confirmation to a system installer, never to this app
            if(resolved==null || resolved.activityInfo==null
                || (resolved.activityInfo.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))==0
                || getPackageName().equals(resolved.activityInfo.packageName)){
                failure("Android's installation confirmation could not be verified.");
                return;
            }
            // Pinning the resolved component ensures the activity started is exactly the one
            // checked above, not whatever would resolve at launch time.
            confirm.setComponent(new ComponentName(
                resolved.activityInfo.packageName,
                resolved.activityInfo.name
            ));
            try {
                // The flag is set before starting, so the resume that follows already sees it. It
                // is reset if the launch throws, so a later pending intent can try again.
                confirmationStarted = true;
                startActivity(confirm);
            } catch (RuntimeException launchFailure) {
                confirmationStarted = false;
                failure("Android could not open its update confirmation. Your saved kitchen is kept.");
            }
        }else{
            // Every status other than pending user action ends here, including STATUS_SUCCESS when
            // installed() is still false. The session record is cleared before leaving.
            NativeUpdateInstallState.clear(this);
            failure(status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "The update was cancelled. Your app and saved kitchen are unchanged."
                : "Android did not complete the update. Your saved kitchen is kept; check again when ready.");
        }
    }

    /**
     * Clearing the record before opening the kitchen means the same session cannot be matched or
     * reopened again later.
     */
    private boolean reopenInstalled(Intent intent){
        if(NativeUpdateInstallState.matches(this, intent)
            && NativeUpdateInstallState.installed(this)){
            NativeUpdateInstallState.clear(this);
            openKitchen();
            return true;
        }
        return false;
    }

    private void checkInstallerReturn(){
        // Returns early for a recheck that runs after pause, after leaving has begun, or while the
        // activity is finishing.
        if(!resumed || returnStarted || isFinishing() || isDestroyed()) return;
        if(reopenInstalled(getIntent())) return;
        if(!NativeUpdateInstallState.matches(this, getIntent())){
            failure("Android did not return a matching update session. Your saved kitchen is kept.");
        }else if(SystemClock.elapsedRealtime() >= returnDeadline){
            failure("Android has not confirmed this update yet. Your saved kitchen is kept; you can continue cooking.");
        }else{
            // Reschedules itself, giving about 120 checks across the 30 s window unless a match,
            // an install or the deadline ends it first.
            handler.postDelayed(recheck, 250L);
        }
    }

    private void showWaiting(){
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; for example, a density of 2.0 gives 48 px on each side.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        ProgressBar progress = new ProgressBar(this);
        root.addView(progress);
        TextView label = new TextView(this);
        label.setText("Finishing your update… Your kitchen is kept.");
        root.addView(label);
        setContentView(root);
    }

    private void failure(String message){
        // When leaving has already started, a second toast is suppressed along with the second
        // launch.
        if(returnStarted || isFinishing() || isDestroyed()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        openKitchen();
    }

    private void openKitchen(){
        if(returnStarted) return;
        returnStarted = true;
        handler.removeCallbacks(recheck);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so back navigation cannot return to
        // this activity or to the installer.
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
