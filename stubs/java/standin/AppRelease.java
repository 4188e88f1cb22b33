/*
 * Stand-in for the release pipeline's app packaging step, for the two update hosts that serve the
 * app's native updates (downloads.example on the internet stand-in, and the desktop stand-in). It
 * makes a newer release's files at run time and publishes them into a host's data folder, under
 * app-update/: a plain stand-in Android package (a ZIP that names the package and its version;
 * unsigned, it is never installed here), a stand-in Windows setup file, and release.json with the
 * version, build id, channel and package id given to the step. manifest() builds the update
 * manifest both hosts serve, from what is published there when asked: those values, the fixed
 * signing-certificate digest the app requires of its updates, and each file's size and SHA-256.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class AppRelease {
    /** The signing-certificate digest the app's updates must name (NativeUpdatePolicy.CERTIFICATE). */
    static final String CERTIFICATE = "3ffa6e45424cecf49df682baeeeb267832d535826002b269a133f6af70cfb132";
    static final String FOLDER = "app-update";

    private AppRelease() {}

    public static void publish(Path data, String nativeVersion, int versionCode) throws Exception {
        publish(data, nativeVersion, versionCode, "development", "com.altavan.ai");
    }

    /** Publishes a release of this version; channel and packageId are what the step was given. */
    public static void publish(Path data, String nativeVersion, int versionCode, String channel, String packageId)
            throws Exception {
        unpublish(data);
        Path folder = Files.createDirectories(data.resolve(FOLDER));
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        String build = "0.2.0-ai-preview-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
            .format(now) + "-" + HexFormat.of().formatHex(random);
        String versionName = nativeVersion + "-development";
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("stand-in-package.txt"));
            zip.write(("Stand-in Android package " + packageId + " " + versionName + " (" + versionCode + "), build "
                + build + ", made " + now + "; unsigned, never installed.\n").getBytes(StandardCharsets.UTF_8));
        }
        Files.write(folder.resolve(apkName(nativeVersion)), apk.toByteArray());
        Files.writeString(folder.resolve(setupName(nativeVersion, build)),
            "Stand-in Windows setup " + nativeVersion + ", build " + build + ", made " + now + ".\n");
        Files.writeString(folder.resolve("release.json"), new JSONObject().put("nativeVersion", nativeVersion)
            .put("versionCode", versionCode).put("buildId", build).put("publishedAt", now.toString())
            .put("channel", channel).put("packageId", packageId).toString());
    }

    /** Takes the release back: the host then has none to offer. */
    public static void unpublish(Path data) throws Exception {
        if (!Files.exists(data.resolve(FOLDER))) return;
        try (Stream<Path> walk = Files.walk(data.resolve(FOLDER))) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path);
        }
    }

    static String apkName(String nativeVersion) {
        return "Altavan-AI-Android-INDEPENDENT-DEVELOPMENT-" + nativeVersion + ".apk";
    }

    static String setupName(String nativeVersion, String build) {
        return "Altavan-AI-Setup-DEVELOPMENT-UNSIGNED-" + nativeVersion + "-" + build + ".exe";
    }

    /** The published release's Android package, or null if none is published. */
    public static Path apk(Path data) throws Exception {
        JSONObject release = release(data);
        return release == null ? null : data.resolve(FOLDER).resolve(apkName(release.getString("nativeVersion")));
    }

    /** The update manifest for the published release, or null if none is published. */
    static JSONObject manifest(Path data) throws Exception {
        JSONObject release = release(data);
        if (release == null) return null;
        String version = release.getString("nativeVersion"), build = release.getString("buildId");
        byte[] apk = Files.readAllBytes(apk(data));
        byte[] setup = Files.readAllBytes(data.resolve(FOLDER).resolve(setupName(version, build)));
        return new JSONObject().put("schemaVersion", 1).put("product", "Altavan AI")
            .put("channel", release.getString("channel")).put("customerReady", false)
            .put("nativeVersion", version).put("buildId", build).put("publishedAt", release.getString("publishedAt"))
            .put("downloads", new JSONObject()
                .put("windows", new JSONObject().put("url", "/api/ai-updates/download/windows")
                    .put("fileName", setupName(version, build)).put("sha256", HostTools.sha256(setup)).put("bytes", setup.length)
                    .put("nativeVersion", version).put("buildId", build).put("unsignedDevelopment", true))
                .put("android", new JSONObject().put("url", "/api/ai-updates/download/android")
                    .put("fileName", apkName(version)).put("sha256", HostTools.sha256(apk)).put("bytes", apk.length)
                    .put("packageId", release.getString("packageId")).put("versionName", version + "-development")
                    .put("versionCode", release.getInt("versionCode")).put("certificateSha256", CERTIFICATE)));
    }

    private static JSONObject release(Path data) throws Exception {
        Path file = data.resolve(FOLDER).resolve("release.json");
        return Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : null;
    }
}
