/*
 * The authenticated probe LanConnection.verifyAddress and LanLoopbackProxy.remoteMatches run
 * before traffic goes to the desktop: GET https://<address>:33553/api/app-version, through LanTls
 * with the pairing's X-Altavan-Lan-Token. That route is where the kitchen reports its release,
 * the one BuildVerifier asks on the phone, so the desktop matches only when it accepts this
 * pairing's token (status 200) and its JSON reply of at most 16 KiB has a "buildId" equal to
 * NativeContentStore.expectedBuild(); a desktop that dropped the phone or runs another kitchen
 * build gets no relayed requests. The connection stays in the caller's set while open, so a
 * close or endpoint change can disconnect it; current is asked again before opening, after
 * registering, after the status and after the reply. Every failure gives false.
 */
package com.altavan.ai;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LanRemoteHealth {
    /** False once the caller closed or moved to another endpoint. */
    interface Current { boolean valid(); }

    static boolean matches(LanConfiguration expected, String address, Set<HttpsURLConnection> active, Current current) {
        HttpsURLConnection connection = null;
        try {
            if (!current.valid()) return false;
            connection = LanTls.open(address, expected, "/api/app-version");
            active.add(connection);
            // Checked after registering: a change before it is seen here, a later one
            // disconnects the probe.
            if (!current.valid()) return false;
            // Short timeouts, as the proxy waits on this probe before relaying.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2500);
            connection.setRequestProperty("X-Altavan-Lan-Token", expected.credential);
            if (connection.getResponseCode() != 200 || !current.valid()) return false;
            byte[] body;
            try (InputStream input = connection.getInputStream()) {
                body = NativeKitchenAssets.readBounded(input, 16 * 1024);
            }
            JSONObject app = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return NativeContentStore.expectedBuild().equals(app.optString("buildId", "")) && current.valid();
        } catch (Exception unavailable) {
            return false;
        } finally {
            if (connection != null) {
                active.remove(connection);
                connection.disconnect();
            }
        }
    }
}
