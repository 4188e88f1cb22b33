/*
 * The start: boots the app under Robolectric, its host here, as a fresh install, with the phone's
 * stand-ins, and prints what the screen shows at each step until the kitchen is shown or a status
 * stays; then starts it a second time with the same app data. README's start command runs it.
 * With an argument it runs the variant of that name instead: a run class such as PairWindows, or
 * a method here such as "update" (bash stubs/start update), which publishes a newer signed kitchen
 * on the content feed and takes it into use from the kitchen page.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Another run of the start may be named: a run class such as PairWindows (or by its full
        // name, such as com.altavan.ai.AppUpdate), or a method of this class such as update.
        Request run = Request.method(Start.class, "start");
        if (args.length > 0) {
            try { run = Request.aClass(Class.forName(args[0].contains(".") ? args[0] : "standin." + args[0])); }
            catch (ClassNotFoundException notAClass) { run = Request.method(Start.class, args[0]); }
        }
        Result result = new JUnitCore().run(run);
        result.getFailures().forEach(failure -> System.out.println("The start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(String line) { System.out.println(line); }

    /** Prints each new screen until the kitchen shows, or a status has stayed for 15 seconds. */
    static boolean watch(Phone phone) {
        String shown = "";
        long since = System.currentTimeMillis();
        long end = since + 120_000;
        while (System.currentTimeMillis() < end) {
            String now = phone.screen();
            if (!now.equals(shown)) {
                print("Screen: " + now);
                shown = now;
                since = System.currentTimeMillis();
            }
            if (phone.kitchenShown() && System.currentTimeMillis() - since > 1_000) return true;
            if (now.startsWith("status:") && System.currentTimeMillis() - since > 15_000) return false;
            phone.pump(50);
        }
        return false;
    }

    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        print("First start, fresh install:");
        Phone phone = Phone.start(Start::print);
        assertTrue("The kitchen did not open", watch(phone));
        print("/api/app-version through the proxy: " + phone.fetch("GET", "/api/app-version", Map.of(), null).text());
        print("Without the app's cookie: " + Phone.request("GET", "/api/app-version", Map.of(), null).status);
        phone.close();
        print("Second start, same app data:");
        phone = Phone.start(Start::print);
        assertTrue("The kitchen did not open again", watch(phone));
        phone.close();
    }

    /**
     * The update variant: after the first start the signing step publishes a newer kitchen, and
     * the run plays the page asking for the update status, then for the update, and the user
     * tapping "Update now"; then the app starts again as a new process.
     */
    @Test public void update() throws Exception {
        AndroidKeyStoreStandIn.install();
        Path feed = Path.of("target/standins/internet");
        try {
            print("First start, fresh install:");
            Phone phone = Phone.start(Start::print);
            try { update(phone, feed); } finally { phone.close(); }
            print("Next start, same app data, new process:");
            Phone.newProcess();
            phone = Phone.start(Start::print);
            try {
                assertTrue("The kitchen did not open again", watch(phone));
                print("Build served: " + build(phone));
            } finally { phone.close(); }
        } finally {
            ContentSigner.unpublish(feed);
        }
    }

    private static void update(Phone phone, Path feed) throws Exception {
        assertTrue("The kitchen did not open", watch(phone));
        print("Build served: " + build(phone));
        Path kitchen = ContentSigner.edited(Path.of("src/main/assets/kitchen"), "framework.html",
            page -> page.replace("<h1>Your kitchen</h1>", "<h1>Your kitchen, this week</h1>"));
        String build = "0.2.0-ai-preview-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
            .format(ZonedDateTime.now(ZoneOffset.UTC)) + "-" + String.format("%08x", new Random().nextInt());
        ContentSigner.publish(kitchen, ContentSigner.sign(kitchen, build, 2, "0.2.19",
            Files.readAllBytes(Path.of("src/main/assets/content-update-baseline.json"))), feed);
        print("The signing step published build " + build + " (revision 2, framework.html changed) on content.updates.example");
        print("The page sends get-update-status:");
        phone.post("AltavanAIUpdates", "get-update-status");
        assertTrue("No update was offered", phone.await(
            () -> phone.events.stream().anyMatch(event -> event.contains("update-available")), 30_000));
        print("The page sends check-updates:");
        phone.post("AltavanAIUpdates", "check-updates");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        print("Dialog: " + dialog());
        assertTrue("No question was asked", phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != progress
            && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30_000));
        print("Dialog: " + dialog());
        String[] shown = {dialog(), ""};
        print("The user taps Update now");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("The update did not complete", phone.await(() -> {
            if (!dialog().equals(shown[0]) && !(shown[0] = dialog()).isEmpty()) print("Dialog: " + shown[0]);
            if (!phone.screen().equals(shown[1])) print("Screen: " + (shown[1] = phone.screen()));
            return ShadowToast.getTextOfLatestToast() != null;
        }, 120_000));
        print("Toast: " + ShadowToast.getTextOfLatestToast());
        print("Build served: " + build(phone));
    }

    /** The text of the update dialog on screen: its message or its progress text; empty if none. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
        return String.valueOf(view == null ? shadowOf(dialog).getMessage() : ((TextView) view.getChildAt(0)).getText());
    }

    static String build(Phone phone) throws Exception {
        return phone.fetch("GET", "/api/app-version", Map.of(), null).json().getString("buildId");
    }
}
