/*
 * Proves that a downloaded APK is exactly the update its manifest describes, and reads this
 * app's installed version code and signer for the identity checks in NativeUpdates and
 * NativeUpdateInstallState. verify checks the file size, its SHA-256, then the archive's package
 * name, version code, version name and single signing certificate, and throws
 * GeneralSecurityException at the first mismatch, which the update screens report as a failed
 * verification. A certificate digest is the lowercase hex SHA-256 of the signer's encoded X.509
 * certificate, the form of NativeUpdatePolicy.CERTIFICATE and of the manifest's
 * certificateSha256.
 */
package com.altavan.ai;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

final class NativeApkVerification {
    /** The full version code; before Android 9 only the int field exists. */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    static String installedCertificate(Context context) throws Exception {
        return signer(context.getPackageManager().getPackageInfo(context.getPackageName(), signingFlags()));
    }

    static void verify(Context context, File apk, NativeUpdateManifest manifest) throws Exception {
        // Size first, so a wrong file is refused before it is read.
        if (!apk.isFile() || apk.length() != manifest.bytes) {
            throw new GeneralSecurityException("The downloaded update has the wrong size.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!manifest.sha256.equals(ConnectCrypto.hex(digest.digest()))) {
            throw new GeneralSecurityException("The downloaded update does not match its published hash.");
        }
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (archive == null || !NativeUpdatePolicy.PACKAGE.equals(archive.packageName)
                || code(archive) != manifest.versionCode || !manifest.versionName.equals(archive.versionName)
                || !manifest.certificate.equals(signer(archive))) {
            throw new GeneralSecurityException("The downloaded update is not the published Altavan AI package.");
        }
    }

    @SuppressWarnings("deprecation")
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /** Exactly one current signer is accepted; none or several cannot match one fixed digest. */
    @SuppressWarnings("deprecation")
    private static String signer(PackageInfo info) throws Exception {
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        if (signers == null || signers.length != 1) {
            throw new GeneralSecurityException("The app's signing certificate could not be verified.");
        }
        return ConnectCrypto.hash(signers[0].toByteArray());
    }
}
