/*
 * Parses and checks one update manifest object in the constructor, keeping only the Android
 * artifact fields that install needs. keys rejects any unlisted field at every level, and string
 * and integer enforce JSON types. The "windows" entry is checked against the top-level version and
 * build and then discarded, while the Android entry goes to NativeUpdatePolicy.artifact, which
 * throws on any mismatch. A constructed object has therefore already passed every check.
 */
package com.altavan.ai;

import java.util.Iterator;

import org.json.JSONObject;

final class NativeUpdateManifest {
    final String nativeVersion;
    final String buildId;
    final String fileName;
    final String sha256;
    final long bytes;
    final String versionName;
    final String certificate;
    final int versionCode;

    NativeUpdateManifest(JSONObject source) throws Exception {
        keys(source, "schemaVersion", "product", "channel", "customerReady",
                "nativeVersion", "buildId", "publishedAt", "downloads");
        // customerReady must be the boolean false itself; a string fails, and a missing key makes
        // get throw.
        if (integer(source, "schemaVersion") != 1 || !"Altavan AI".equals(string(source, "product"))
                || !"development".equals(string(source, "channel"))
                || !Boolean.FALSE.equals(source.get("customerReady"))) {
            throw new IllegalArgumentException("Only verified AI development updates are supported here.");
        }
        nativeVersion = string(source, "nativeVersion");
        buildId = string(source, "buildId");
        // publishedAt is optional; when present it must have the shape of a UTC timestamp, though
        // the pattern checks shape, not calendar ranges.
        if (source.has("publishedAt") && !string(source, "publishedAt")
                .matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:.]+Z")) {
            throw new IllegalArgumentException("Invalid update date.");
        }
        JSONObject downloads = source.getJSONObject("downloads");
        keys(downloads, "windows", "android");
        JSONObject windows = downloads.getJSONObject("windows");
        JSONObject android = downloads.getJSONObject("android");
        keys(windows, "url", "fileName", "sha256", "bytes", "nativeVersion",
                "buildId", "unsignedDevelopment");
        // The "windows" file name must be built from the same nativeVersion and buildId, so a
        // manifest whose two entries disagree is rejected as a whole.
        if (!"/api/ai-updates/download/windows".equals(string(windows, "url"))
                || !("Altavan-AI-Setup-DEVELOPMENT-UNSIGNED-" + nativeVersion + "-" + buildId + ".exe")
                        .equals(string(windows, "fileName"))
                || !string(windows, "sha256").matches("(?i)[0-9a-f]{64}")
                || integer(windows, "bytes") <= 0 || integer(windows, "bytes") > 805306368L
                || !nativeVersion.equals(string(windows, "nativeVersion"))
                || !buildId.equals(string(windows, "buildId"))
                || !Boolean.TRUE.equals(windows.get("unsignedDevelopment"))) {
            throw new IllegalArgumentException("The update manifest has an invalid development Windows entry.");
        }
        keys(android, "url", "fileName", "sha256", "bytes", "packageId",
                "versionName", "versionCode", "certificateSha256");
        fileName = string(android, "fileName");
        // The hash and certificate are lowercased so later comparisons in NativeUpdateInstallState
        // can use plain equals.
        sha256 = string(android, "sha256").toLowerCase(java.util.Locale.ROOT);
        bytes = integer(android, "bytes");
        versionName = string(android, "versionName");
        certificate = string(android, "certificateSha256").toLowerCase(java.util.Locale.ROOT);
        long code = integer(android, "versionCode");
        NativeUpdatePolicy.artifact(nativeVersion, buildId, string(android, "url"),
                fileName, sha256, bytes, string(android, "packageId"), versionName, code,
                certificate);
        // The narrowing cast cannot lose bits because artifact has already required 0 < code <=
        // Integer.MAX_VALUE.
        versionCode = (int) code;
    }

    private static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid update field.");
        }
        return (String) value;
    }

    /**
     * Accepts any Number that is finite, whole and within ±(2^53 − 1), the range where a double
     * holds every integer exactly: 3.0 passes as 3, while 3.5 fails.
     */
    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue())
                || Double.isInfinite(((Number) value).doubleValue())
                || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())
                || Math.abs(((Number) value).doubleValue()) > 9_007_199_254_740_991D) {
            throw new IllegalArgumentException("Invalid update number.");
        }
        return ((Number) value).longValue();
    }

    /**
     * Only extra names are rejected here; a missing required name surfaces later, when get throws.
     */
    private static void keys(JSONObject object, String... expected) {
        java.util.Set<String> allowed = new java.util.HashSet<>(java.util.Arrays.asList(expected));
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!allowed.contains(names.next())) {
                throw new IllegalArgumentException("Unexpected update field.");
            }
        }
    }
}
