/*
 * Fetches /api/app-version from the local origin and reports whether its buildId equals
 * NativeContentStore.expectedBuild(), returning false on any error, non-200 reply or oversized
 * body.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Checks that the local server on port 3093 reports the web build this app expects.
 */
final class BuildVerifier {
    /**
     * Session cookie value sent as __frAiLanSession by the no-argument check; when null no cookie
     * is sent.
     */
    static volatile String localGuard;

    static boolean matchesInstalledApp() {
        return matchesInstalledApp(localGuard);
    }

    static boolean matchesInstalledApp(String guard) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppPolicy.ORIGIN + "/api/app-version").openConnection();
            connection.setConnectTimeout(1800);
            connection.setReadTimeout(1800);
            // Redirects are not followed, so a redirect reply is a non-200 code and counts as a
            // mismatch.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (guard != null) connection.setRequestProperty("Cookie", "__frAiLanSession=" + guard);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is capped at 16384 bytes; a longer reply is rejected before it is
                    // fully read.
                    if (output.size() + read > 16 * 1024) return false;
                    output.write(buffer, 0, read);
                }
                JSONObject app = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                // A missing buildId is compared as an empty string.
                return NativeContentStore.expectedBuild().equals(app.optString("buildId", ""));
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
