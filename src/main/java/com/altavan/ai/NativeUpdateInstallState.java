/*
 * Keeps the record of one pending self-update in private SharedPreferences and later decides
 * whether that update succeeded. Two routes share the store: save records a PackageInstaller
 * session, which matches checks against a result intent and recoverLegacyTerminal can clear, while
 * saveExternal records a staged APK file, whose installed result consumeVerifiedOpen proves by
 * version, certificate, size and SHA-256. Every save starts with clear, so at most one record
 * exists, and the nonce is its identity: file removal and clearing run under a class lock, and
 * only if the stored nonce still matches. cancelPending and discardExternal tear a record down
 * unless a fresh, unfailed external update already appears installed.
 */
package com.altavan.ai;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class NativeUpdateInstallState {
    static final String ACTION = "com.altavan.ai.UPDATE_RESULT";
    static final String NONCE = "updateNonce";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("native-update-install", Context.MODE_PRIVATE);
    }

    static void save(
            Context context, int sessionId, String nonce, NativeUpdateManifest manifest
    ) throws Exception {
        // clear() first drops every field of an earlier record, including route and
        // verificationFailed, so a session record is never read as external. commit is
        // synchronous, and its false result becomes an IOException.
        if (!preferences(context).edit().clear()
                .putInt("session", sessionId).putString("nonce", nonce)
                .putInt("code", manifest.versionCode).putString("name", manifest.versionName)
                .putLong("createdAt", System.currentTimeMillis()).commit()) {
            throw new java.io.IOException("The update session could not be remembered.");
        }
    }

    /**
     * Accepts a result intent only for the stored session, with the stored nonce, within 24 hours
     * of saving. The session defaults differ (-1 for the extra, -2 for the record), so a missing
     * extra never equals a missing record.
     */
    static boolean matches(Context context, android.content.Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return false;
        }
        SharedPreferences values = preferences(context);
        String expected = values.getString("nonce", null);
        String actual = intent.getStringExtra(NONCE);
        // A missing createdAt reads as 0, which makes the age huge and fails the 24-hour window; a
        // negative age from a clock set back also fails.
        long age = System.currentTimeMillis() - values.getLong("createdAt", 0);
        // MessageDigest.isEqual compares the nonce bytes without stopping at the first difference.
        return expected != null && actual != null && age >= 0 && age < 24L * 60L * 60L * 1000L
                && intent.getIntExtra(
                        android.content.pm.PackageInstaller.EXTRA_SESSION_ID, -1
                ) == values.getInt("session", -2)
                && MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.UTF_8),
                        actual.getBytes(StandardCharsets.UTF_8)
                );
    }

    /**
     * True only when the running package has the recorded version code and name and its signer
     * equals the policy certificate; any lookup failure counts as not installed.
     */
    static boolean installed(Context context) {
        try {
            SharedPreferences values = preferences(context);
            android.content.pm.PackageInfo current = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0
            );
            return NativeApkVerification.code(current) == values.getInt("code", -1)
                    && values.getString("name", "").equals(current.versionName)
                    && NativeUpdatePolicy.CERTIFICATE.equals(
                            NativeApkVerification.installedCertificate(context));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The session must exist and name this app as both installer and target, so abandonSession is
     * only tried on sessions this app created for itself.
     */
    static boolean ownsSession(Context context, int sessionId) {
        android.content.pm.PackageInstaller.SessionInfo session =
                context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
        return session != null
                && context.getPackageName().equals(session.getInstallerPackageName())
                && context.getPackageName().equals(session.getAppPackageName());
    }

    static boolean clear(Context context) {
        return preferences(context).edit().clear().commit();
    }

    static void cancelPending(Context context) {
        String pendingNonce = preferences(context).getString("nonce", null);
        // On the external route, an update that already looks installed, is under 24 hours old and
        // has not failed verification is left for consumeVerifiedOpen to prove, so cancelling
        // throws instead.
        if (external(context)) {
            if (installed(context) && freshExternal(context) && !verificationFailed(context)) {
                throw new IllegalStateException(
                        "Android is finishing the verified update. Try again in a moment.");
            }
            try {
                // discardExternal returns false without changes when the nonce no longer matches;
                // either way, the session and clear steps below still run.
                discardExternal(context, pendingNonce);
            } catch (Exception error) {
                throw new IllegalStateException(
                        "The protected update file could not be cleared.", error);
            }
        }
        // The external route stores no session, so the -1 default skips abandoning.
        int sessionId = preferences(context).getInt("session", -1);
        if (sessionId >= 0 && ownsSession(context, sessionId)) {
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (RuntimeException ignored) {
                // The local record is still cleared below.
            }
        }
        // A failed commit is thrown so the caller never believes the record is gone when it is
        // not.
        if (!clear(context)) {
            throw new IllegalStateException(
                    "The protected update session could not be cleared. "
                            + "Try again before erasing this device.");
        }
    }

    static boolean external(Context context) {
        return "external-file".equals(preferences(context).getString("route", null));
    }

    /**
     * After canonicalizing, which resolves .. and symlinks, the staged file must sit directly in
     * the cache's native-updates directory and carry an ai-update-*.apk name; removeOwnedStage
     * applies the same two tests before deleting.
     */
    static void saveExternal(
            Context context, String nonce, NativeUpdateManifest manifest, File staged
    ) throws Exception {
        if (!staged.getCanonicalFile().getParentFile().equals(
                new File(context.getCacheDir(), "native-updates").getCanonicalFile())
                || !staged.getName().matches("ai-update-[A-Za-z0-9_-]+\\.apk")) {
            throw new java.io.IOException("Invalid protected update file.");
        }
        // The expected hash, size and certificate are stored so consumeVerifiedOpen can check the
        // installed APK without the manifest.
        if (!preferences(context).edit().clear()
                .putString("route", "external-file").putString("nonce", nonce)
                .putInt("code", manifest.versionCode).putString("name", manifest.versionName)
                .putString("certificate", manifest.certificate)
                .putString("sha256", manifest.sha256).putLong("bytes", manifest.bytes)
                .putString("stagedName", staged.getName())
                .putLong("createdAt", System.currentTimeMillis()).commit()) {
            throw new java.io.IOException("The update return could not be remembered.");
        }
    }

    /**
     * Returns true at most once per record: after proving the installed app is the recorded build,
     * it deletes the staged file and clears the record. Without an external record, it tries the
     * session-route cleanup and returns false.
     */
    static boolean consumeVerifiedOpen(Context context) throws Exception {
        SharedPreferences values = preferences(context);
        if (!external(context)) {
            recoverLegacyTerminal(context);
            return false;
        }
        String staged = values.getString("stagedName", null);
        String nonce = values.getString("nonce", null);
        String name = values.getString("name", null);
        String sha = values.getString("sha256", null);
        String certificate = values.getString("certificate", null);
        int code = values.getInt("code", -1);
        long bytes = values.getLong("bytes", -1);
        long age = System.currentTimeMillis() - values.getLong("createdAt", 0);
        // A malformed or expired record returns false and leaves the record untouched without
        // marking failure. The nonce must be 43 characters from the URL-safe alphabet, and the
        // name must be digits.digits.digits-development.
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{43}")
                || age < 0 || age >= 24L * 60L * 60L * 1000L || sha == null
                || !sha.matches("[a-f0-9]{64}")
                || !NativeUpdatePolicy.CERTIFICATE.equals(certificate)
                || name == null || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+-development")
                || code <= 0 || bytes <= 0
                || bytes > NativeUpdatePolicy.MAX_APK) {
            return false;
        }
        android.content.pm.PackageInfo current = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0
        );
        // A version or signer mismatch means the update has not landed yet, so false is returned
        // without marking failure; only the size or hash mismatches below call failedProof.
        if (NativeApkVerification.code(current) != code || !name.equals(current.versionName)
                || !NativeUpdatePolicy.CERTIFICATE.equals(
                        NativeApkVerification.installedCertificate(context))) {
            return false;
        }
        // sourceDir is the installed base APK, and its length and SHA-256 must equal the manifest
        // values stored at saveExternal.
        File installed = new File(context.getApplicationInfo().sourceDir);
        if (!installed.isFile() || installed.length() != bytes) {
            failedProof(context, nonce);
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new java.io.FileInputStream(installed)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // The hex is built lowercase with two digits per byte, matching the lowercased sha256 the
        // manifest keeps; byte 0x0a becomes "0a".
        StringBuilder actual = new StringBuilder();
        for (byte item : digest.digest()) {
            actual.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
        }
        if (!sha.equals(actual.toString())) {
            failedProof(context, nonce);
            return false;
        }
        // The nonce is read again under the lock because a cancel or a new save may have replaced
        // the record while hashing ran unlocked; a stale caller then removes nothing.
        synchronized (NativeUpdateInstallState.class) {
            if (!external(context)
                    || !nonce.equals(preferences(context).getString("nonce", null))) {
                return false;
            }
            removeOwnedStage(context, staged, sha, bytes);
            if (!clear(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the staged file and the record only when the caller's nonce still names the current
     * external record, and refuses while a fresh, unfailed update appears installed, leaving it
     * for consumeVerifiedOpen.
     */
    static boolean discardExternal(Context context, String nonce) throws Exception {
        SharedPreferences values = preferences(context);
        if (nonce == null || !external(context) || !nonce.equals(values.getString("nonce", null))) {
            return false;
        }
        String staged = values.getString("stagedName", null);
        String sha = values.getString("sha256", null);
        long bytes = values.getLong("bytes", -1);
        if (installed(context) && freshExternal(context) && !verificationFailed(context)) {
            return false;
        }
        synchronized (NativeUpdateInstallState.class) {
            if (!external(context)
                    || !nonce.equals(preferences(context).getString("nonce", null))) {
                return false;
            }
            removeOwnedStage(context, staged, sha, bytes);
            if (!clear(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears a session-route record once its session no longer belongs to this app and either the
     * recorded version is installed or 24 hours have passed. A still-owned session, or a young
     * update that is not yet installed, is kept.
     */
    static boolean recoverLegacyTerminal(Context context) {
        SharedPreferences values = preferences(context);
        String nonce = values.getString("nonce", null);
        int sessionId = values.getInt("session", -1);
        long age = System.currentTimeMillis() - values.getLong("createdAt", 0);
        if (external(context) || nonce == null || !nonce.matches("[A-Za-z0-9_-]{43}")
                || sessionId < 0 || ownsSession(context, sessionId)
                || (!installed(context) && age < 24L * 60L * 60L * 1000L)) {
            return false;
        }
        synchronized (NativeUpdateInstallState.class) {
            // The route and nonce are checked again under the lock so a record saved in the
            // meantime is not wiped.
            return !external(context)
                    && nonce.equals(preferences(context).getString("nonce", null))
                    && clear(context);
        }
    }

    /**
     * failedProof is the only place that sets this flag, and the next clear removes it along with
     * the whole record.
     */
    static boolean verificationFailed(Context context) {
        return external(context)
                && preferences(context).getBoolean("verificationFailed", false);
    }

    static boolean freshExternal(Context context) {
        long age = System.currentTimeMillis() - preferences(context).getLong("createdAt", 0);
        return external(context) && age >= 0
                && age < 24L * 60L * 60L * 1000L;
    }

    /**
     * Removes the staged file and marks the external record as failed but keeps it, so
     * cancelPending and discardExternal can then clear it even though a version appears installed.
     */
    private static void failedProof(Context context, String nonce) {
        synchronized (NativeUpdateInstallState.class) {
            if (external(context) && nonce.equals(preferences(context).getString("nonce", null))) {
                removeOwnedStage(context, preferences(context).getString("stagedName", null),
                        null, 0);
                preferences(context).edit().putBoolean("verificationFailed", true).commit();
            }
        }
    }

    /**
     * Deletes only a file whose name fits the staged pattern and whose canonical parent is the
     * canonical native-updates cache directory, so a stored name with path parts cannot reach
     * other files; every failure is swallowed.
     */
    private static void removeOwnedStage(
            Context context, String staged, String sha, long bytes
    ) {
        if (staged == null || !staged.matches("ai-update-[A-Za-z0-9_-]+\\.apk")) {
            return;
        }
        File directory;
        File file;
        try {
            directory = new File(context.getCacheDir(), "native-updates").getCanonicalFile();
            file = new File(directory, staged);
            if (!file.getCanonicalFile().getParentFile().equals(directory)) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        try {
            // Read grants on the file's content URI under the .native-update-files authority are
            // revoked first, and the finally block deletes the file whether or not that succeeds.
            android.net.Uri uri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".native-update-files", file);
            context.revokeUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Revoking access must not delay deletion of the owned cache file.
        } finally {
            try {
                if (file.isFile()) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
