/*
 * The start: boots the app under Robolectric, its host here, as a fresh install, with the phone's
 * stand-ins, and prints what the screen shows at each step until the kitchen is shown or a status
 * stays; then starts it a second time with the same app data. README's start command runs it.
 */
package standin;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        // Another run of the start may be named, e.g. PairWindows.
        Result result = JUnitCore.runClasses(args.length > 0 ? Class.forName("standin." + args[0]) : Start.class);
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
}
