/*
 * Checks NativeApkVerification against Robolectric's package manager. It covers reading the
 * installed app's single signer and refusing a downloaded APK whose size, SHA-256 or archive
 * package details disagree with a NativeUpdateManifest. Signers are injected as shadowed
 * SigningInfo objects. The archive's PackageInfo is registered for the file path so verify can
 * read it. Each refusal is a GeneralSecurityException, and the tests tell them apart by message
 * text.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The installed signer read for NativeUpdateInstallState, and downloads checked against their manifest. */
@RunWith(RobolectricTestRunner.class)
public class NativeApkVerificationTest {
  /**
   * Build id used only as text in both download entries of the manifest.
   */
  private static final String BUILD = "0.2.0-ai-preview-20261201000000-0a1b2c3d";
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void installedSignerMustBeOneAndTheFixedCertificate() throws Exception {
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.signingInfo = signers(new Signature(new byte[] {1, 2, 3}));
    assertEquals(26L, NativeApkVerification.code(installed));
    // With exactly one signer, installedCertificate is the hash of that signature's bytes.
    assertEquals(ConnectCrypto.hash(new byte[] {1, 2, 3}), NativeApkVerification.installedCertificate(app));
    // Any other signer, however it is read, is not the fixed certificate the update record needs.
    app.getSharedPreferences("native-update-install", 0).edit().putInt("code", 26).putString("name", "0.2.18-development").commit();
    // The saved record's code 26 equals the code read above, so this false rests on the signer
    // alone.
    assertFalse(NativeUpdateInstallState.installed(app));
    installed.signingInfo = signers(new Signature(new byte[] {1}), new Signature(new byte[] {2}));
    // Two signers are refused outright; the method does not pick one of them.
    assertThrows(GeneralSecurityException.class, () -> NativeApkVerification.installedCertificate(app));
  }

  @Test public void refusesAnApkOfTheWrongSizeHashOrSigner() throws Exception {
    File apk = new File(app.getCacheDir(), "ai-update-1.apk");
    // A four-byte file whose length and hash the manifests below either match or miss.
    Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
    // The hash is right, but the manifest declares 5 bytes against the 4 written.
    NativeUpdateManifest wrongSize = manifest(ConnectCrypto.hash(new byte[] {'P', 'K', 3, 4}), 5);
    // The fixed digest refuses any archive made here, so each refusal is told apart by its text.
    assertTrue(refusal(apk, wrongSize).contains("size"));
    // The size is right, but the hash comes from different bytes.
    NativeUpdateManifest wrongHash = manifest(ConnectCrypto.hash(new byte[] {'P', 'K', 3, 5}), 4);
    assertTrue(refusal(apk, wrongHash).contains("hash"));

    // Archive info registered for the file's path, so verify can read the package details once
    // size and hash pass.
    PackageInfo archive = new PackageInfo();
    archive.packageName = NativeUpdatePolicy.PACKAGE;
    archive.versionName = "0.2.19-development";
    archive.setLongVersionCode(27);
    archive.signingInfo = signers(new Signature(new byte[] {9}));
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    NativeUpdateManifest matching = manifest(ConnectCrypto.hash(new byte[] {'P', 'K', 3, 4}), 4);
    // Size and hash both match here, so the refusal comes later and its text names the package
    // stage.
    assertTrue(refusal(apk, matching).contains("package"));
  }

  private String refusal(File apk, NativeUpdateManifest manifest) {
    // Returns the exception's message so that each caller can check which stage refused.
    return assertThrows(GeneralSecurityException.class, () -> NativeApkVerification.verify(app, apk, manifest)).getMessage();
  }

  private static SigningInfo signers(Signature... signatures) {
    // SigningInfo is created through Robolectric's shadow so that its signatures can be set
    // directly.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(signatures);
    return info;
  }

  /**
   * Only sha256 and the android entry's bytes vary. The android entry names the policy's package,
   * APK path and fixed certificate.
   */
  private static NativeUpdateManifest manifest(String sha256, long bytes) throws Exception {
    return new NativeUpdateManifest(new JSONObject().put("schemaVersion", 1).put("product", "Altavan AI")
        .put("channel", "development").put("customerReady", false).put("nativeVersion", "0.2.19").put("buildId", BUILD)
        .put("downloads", new JSONObject()
            .put("windows", new JSONObject().put("url", "/api/ai-updates/download/windows")
                .put("fileName", "Altavan-AI-Setup-DEVELOPMENT-UNSIGNED-0.2.19-" + BUILD + ".exe").put("sha256", sha256)
                .put("bytes", 1).put("nativeVersion", "0.2.19").put("buildId", BUILD).put("unsignedDevelopment", true))
            .put("android", new JSONObject().put("url", NativeUpdatePolicy.APK_PATH)
                .put("fileName", "Altavan-AI-Android-INDEPENDENT-DEVELOPMENT-0.2.19.apk").put("sha256", sha256)
                .put("bytes", bytes).put("packageId", NativeUpdatePolicy.PACKAGE).put("versionName", "0.2.19-development")
                .put("versionCode", 27).put("certificateSha256", NativeUpdatePolicy.CERTIFICATE))));
  }
}
