/*
 * Holds the fixed identity an update must match (package, signing certificate digest, size cap,
 * path and naming rules) as static checks, which the manifest parser, the URL builder and the
 * install record all call.
 */
package com.altavan.ai;

final class NativeUpdatePolicy {
    static final String MANIFEST_PATH = "/api/ai-updates/manifest";
    static final String APK_PATH = "/api/ai-updates/download/android";
    static final String PACKAGE = "com.altavan.ai";
    static final String CERTIFICATE =
            "3ffa6e45424cecf49df682baeeeb267832d535826002b269a133f6af70cfb132";
    static final long MAX_APK = 512L * 1024L * 1024L;

    /**
     * The build id must be the fixed prefix followed by 14 digits, a dash and 8 lowercase hex
     * digits.
     */
    static boolean build(String value) {
        return value != null && value.matches("0\\.2\\.0-ai-preview-[0-9]{14}-[0-9a-f]{8}");
    }

    /**
     * The 32-character limit is checked before the regex, and each part is digits only, so 1.2.3
     * passes while 1.2 and v1.2.3 fail.
     */
    static boolean version(String value) {
        return value != null && value.length() <= 32 && value.matches("[0-9]+\\.[0-9]+\\.[0-9]+");
    }

    static void artifact(
            String nativeVersion, String buildId, String path, String fileName,
            String sha256, long bytes, String packageId, String versionName, long versionCode,
            String certificate
    ) {
        // The version name must be nativeVersion plus -development, so 1.2.3 requires
        // 1.2.3-development; the certificate comparison ignores case.
        if (!version(nativeVersion) || !build(buildId) || !APK_PATH.equals(path)
                || !("Altavan-AI-Android-INDEPENDENT-DEVELOPMENT-" + nativeVersion + ".apk")
                        .equals(fileName)
                || sha256 == null || !sha256.matches("(?i)[0-9a-f]{64}")
                || bytes <= 0 || bytes > MAX_APK || !PACKAGE.equals(packageId)
                || !(nativeVersion + "-development").equals(versionName)
                || versionCode <= 0 || versionCode > Integer.MAX_VALUE
                || !CERTIFICATE.equalsIgnoreCase(certificate)) {
            throw new IllegalArgumentException("The update is not a matching Altavan AI development package.");
        }
    }

    /**
     * newer(5, 4) is true, newer(4, 4) is false, and any code above Integer.MAX_VALUE is refused.
     */
    static boolean newer(long nextVersionCode, long currentVersionCode) {
        return nextVersionCode > currentVersionCode && nextVersionCode <= Integer.MAX_VALUE;
    }

    static boolean fixedPath(String path) {
        return MANIFEST_PATH.equals(path) || APK_PATH.equals(path);
    }
}
