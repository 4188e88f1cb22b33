/*
 * A run of the start (bash stubs/start PairWindows): boots the app as a fresh install and pairs it
 * with the desktop stand-in as a person does, printing what the screen shows at each step. The
 * page's "Use a connection code" opens the connection options; an expired link leaves its message
 * on the status panel, whose "Connect to Windows" opens them again; "Paste connection link" with
 * the desktop's link pairs and the kitchen opens. Then a household request goes through the
 * loopback proxy to the desktop, the app starts again and finds the desktop, pairs once more by
 * scanning the code with the camera, and erases the device. The steps are also the tests' own.
 */
package standin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairWindows {
    static final Map<String, String> JSON = Map.of("Content-Type", "application/json");

    @Test public void pair() throws Exception {
        AndroidKeyStoreStandIn.install();
        Start.print("First start, fresh install:");
        Phone phone = Phone.start(Start::print);
        assertTrue("The kitchen did not open", Start.watch(phone));
        String link = DesktopStandIn.link();
        Start.print("The desktop's pairing link: " + link);
        Start.print("The page's \"Use a connection code\", \"Paste connection link\", the link with an expired date:");
        phone.post("AltavanAIConnection", "connect-windows");
        paste(phone, edit(link, "expiresAt", System.currentTimeMillis() - 1));
        Start.watch(phone);
        Start.print("\"Connect to Windows\" on the status panel, \"Paste connection link\", the desktop's link:");
        connectToWindows(phone);
        paste(phone, link);
        assertTrue("The kitchen did not open after pairing", Start.watch(phone));
        Start.print("POST /api/household-sync join-household through the proxy: " + phone.fetch("POST",
            "/api/household-sync", JSON, "{\"action\":\"join-household\"}".getBytes(StandardCharsets.UTF_8)).text());
        phone.close();

        Start.print("Second start, same app data:");
        phone = Phone.start(Start::print);
        assertTrue("The kitchen did not open again", Start.watch(phone));
        Start.print("POST /api/household-sync capabilities through the proxy: " + phone.fetch("POST",
            "/api/household-sync", JSON, "{\"action\":\"capabilities\"}".getBytes(StandardCharsets.UTF_8)).text());
        link = DesktopStandIn.link();
        Start.print("The camera looks at the QR code of the desktop's new link; the page's \"Use a connection code\", \"Scan connection code\":");
        CameraStandIn.point(link);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.post("AltavanAIConnection", "connect-windows");
        click(phone, AlertDialog.BUTTON_POSITIVE);
        assertTrue("The scanner found no code", phone.runStartedActivity(30_000));
        assertTrue("The kitchen did not open after scanning", Start.watch(phone));
        Start.print("POST /api/runtime-cache-reset with X-Altavan-Erase: " + phone.fetch("POST", "/api/runtime-cache-reset",
            Map.of("X-Altavan-Erase", "ERASE THIS DEVICE"), new byte[0]).status);
        Phone.Reply after = phone.fetch("POST", "/api/household-sync", JSON,
            "{\"action\":\"capabilities\"}".getBytes(StandardCharsets.UTF_8));
        Start.print("POST /api/household-sync afterwards: " + after.status + " " + after.text());
        phone.close();
    }

    /** Presses "Connect to Windows" on the status panel. */
    public static void connectToWindows(Phone phone) {
        ViewGroup status = (ViewGroup) ((ViewGroup) phone.browser.getParent()).getChildAt(2);
        for (int i = 0; i < status.getChildCount(); i++) {
            View child = status.getChildAt(i);
            if (child instanceof Button && "Connect to Windows".contentEquals(((Button) child).getText())) child.performClick();
        }
        phone.pump(100);
    }

    /** In the connection options: "Paste connection link", the link typed in, then "Connect". */
    public static void paste(Phone phone, String link) {
        click(phone, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(link);
        click(phone, AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog in front and lets it close. */
    public static void click(Phone phone, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("No dialog", dialog);
        assertTrue("No dialog", dialog.isShowing());
        dialog.getButton(button).performClick();
        phone.await(() -> !dialog.isShowing(), 5_000);
    }

    /** The code inside a pairing link, as JSON. */
    public static JSONObject code(String link) throws Exception {
        return new JSONObject(new String(Base64.decode(link.substring(link.indexOf("data=") + 5), Base64.URL_SAFE),
            StandardCharsets.UTF_8));
    }

    /** The link with one field of its code changed. */
    public static String edit(String link, String key, Object value) throws Exception {
        byte[] code = code(link).put(key, value).toString().getBytes(StandardCharsets.UTF_8);
        return "altavan-ai://connect?data=" + Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
