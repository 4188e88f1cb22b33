/*
 * The host's part of a run under Robolectric, standing in for the phone and for the kitchen page
 * in its WebView, which runs no JavaScript here. It starts MainActivity (the run installs the
 * keystore stand-in first), gives the window focus, and lets time pass on the main looper at the pace of the
 * clock on the wall. It plays the page: every own URL the app loads is read through the loopback
 * proxy with the cookie the app installed and reported to the app's WebViewClient as loaded; the
 * shell-reset script is answered with shell-cleared:<its nonce>; the kitchen at /framework reads
 * /api/app-version and posts ready:<build>, as its script does; the events the app dispatches to
 * the page are kept. Tests and the start use it alike.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavan.ai.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

public final class Phone {
    public static final String ORIGIN = "http://127.0.0.1:3093";
    private static final Pattern SHELL_RESET = Pattern.compile("shell-cleared:([0-9a-f-]{36})");
    private static final Pattern EVENT = Pattern.compile(
        "^window\\.dispatchEvent\\(new CustomEvent\\('([a-z-]+)',\\{detail:(.*)\\}\\)\\);$", Pattern.DOTALL);

    /** An HTTP reply read through the loopback proxy. */
    public static final class Reply {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;
        Reply(int status, Map<String, String> headers, byte[] body) { this.status = status; this.headers = headers; this.body = body; }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public JSONObject json() throws Exception { return new JSONObject(text()); }
    }

    public final ActivityController<MainActivity> controller;
    /** The activity on screen and its WebView; the phone follows a recreated activity. */
    public MainActivity activity;
    public WebView browser;
    /** Events the app dispatched to the page, as "name detail-json". */
    public final List<String> events = new ArrayList<>();
    /** How the page answers an evaluated script it does not play itself; null answers "null". */
    public Function<WebViewStandIn.Script, String> scripts = script -> null;
    private final Consumer<String> log;
    private WebViewStandIn.ChromeWebView web;
    private long clock = System.nanoTime();

    private Phone(ActivityController<MainActivity> controller, Consumer<String> log) {
        this.controller = controller;
        this.activity = controller.get();
        this.log = log;
        browser = find(activity.getWindow().getDecorView(), WebView.class);
        web = Shadow.extract(browser);
    }

    /**
     * A new app process: the process-wide state the app keeps in static fields starts again, as
     * after the system ends the process. Robolectric keeps one class loader for many runs.
     */
    public static void newProcess() throws Exception {
        for (String[] field : new String[][] {{"com.altavan.ai.NativeContentStore", "singleton", null},
                {"com.altavan.ai.NativeContentStore", "expected", "0.2.0-ai-preview-20261117140021-b52176fd"},
                {"com.altavan.ai.NativeKitchenAssets", "installed", null}}) {
            java.lang.reflect.Field value = Class.forName(field[0]).getDeclaredField(field[1]);
            value.setAccessible(true);
            value.set(null, field[2]);
        }
        // FileProvider keeps each authority's roots, which name the app folders of the run that
        // first asked; a new process reads them again.
        java.lang.reflect.Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the app as the launcher does, with the window in front and focused. */
    public static Phone start(Consumer<String> log) {
        // The system installs the app's content providers as its process starts; Robolectric makes
        // them when first asked, so a FileProvider would keep the folders of an earlier sandbox.
        Robolectric.setupContentProvider(com.altavan.ai.NativeUpdateFileProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        showInFront(controller);
        return new Phone(controller, log);
    }

    /**
     * The system shows the window of the activity in front and gives it focus; Robolectric leaves
     * the window hidden.
     */
    private static void showInFront(ActivityController<?> controller) {
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
    }

    /** Closes the app as the system does when it leaves the screen for good. */
    public void close() {
        controller.pause().stop().destroy();
        pump(200);
    }

    /** Lets time pass for this many milliseconds while the page plays its part. */
    public void pump(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        do step(); while (System.nanoTime() < end);
    }

    /** Pumps until the condition holds; false if the timeout passes first. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            step();
        }
        return true;
    }

    private void step() {
        long now = System.nanoTime();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(now - clock);
        clock += TimeUnit.MILLISECONDS.toNanos(elapsed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        if (controller.get() != activity) follow();
        network.run();
        for (String url : web.takeLoads()) load(url);
        for (WebViewStandIn.Script script : web.takeScripts()) evaluate(script);
        try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void load(String url) {
        log.accept("WebView loads " + url);
        WebViewClient client = web.getWebViewClient();
        String page = null;
        if (url.startsWith(ORIGIN + "/")) {
            try {
                Reply reply = request("GET", url.substring(ORIGIN.length()), Map.of(), null, true);
                if (reply.status != 200) { log.accept("The page answered " + reply.status); return; }
                page = reply.text();
            } catch (IOException failure) {
                log.accept("The page could not be read: " + failure.getMessage());
                return;
            }
        }
        client.onPageStarted(browser, url, null);
        client.onPageFinished(browser, url);
        if (page != null && url.startsWith(ORIGIN + "/framework") && page.contains("'ready:'")) {
            try {
                String build = request("GET", "/api/app-version", Map.of(), null, true).json().getString("buildId");
                post("AltavanAIContentReady", "ready:" + build);
            } catch (Exception failure) {
                log.accept("The kitchen could not read its version: " + failure.getMessage());
            }
        }
    }

    private void evaluate(WebViewStandIn.Script script) {
        Matcher reset = SHELL_RESET.matcher(script.source);
        Matcher event = EVENT.matcher(script.source);
        if (reset.find()) {
            log.accept("The page clears its caches");
            post("AltavanAIContentReady", "shell-cleared:" + reset.group(1));
        } else if (event.matches()) {
            events.add(event.group(1) + " " + event.group(2));
            log.accept("Page event " + event.group(1) + " " + event.group(2));
        } else if (script.callback != null) {
            String answer = scripts.apply(script);
            script.callback.onReceiveValue(answer == null ? "null" : answer);
        }
    }

    /** Posts a message to a channel as the kitchen page does. */
    public void post(String channel, String data) {
        if (!WebViewStandIn.post(browser, channel, data)) log.accept("No channel " + channel);
    }

    /** What the screen shows: the status or loading text, or the kitchen, and the WebView's URL. */
    public String screen() {
        ViewGroup content = (ViewGroup) browser.getParent();
        LinearLayout loading = (LinearLayout) content.getChildAt(1);
        LinearLayout status = (LinearLayout) content.getChildAt(2);
        String shown = status.getVisibility() == View.VISIBLE ? "status: " + ((TextView) status.getChildAt(0)).getText()
            : loading.getVisibility() == View.VISIBLE ? "loading: " + ((TextView) loading.getChildAt(2)).getText()
            : browser.getVisibility() == View.VISIBLE ? "kitchen shown" : "nothing shown";
        return shown + " | WebView at " + browser.getUrl();
    }

    public boolean kitchenShown() { return screen().startsWith("kitchen shown"); }

    /** A request to the loopback origin as the page makes it, with the app's cookie. */
    public Reply fetch(String method, String target, Map<String, String> headers, byte[] body) throws Exception {
        return meanwhile(() -> request(method, target, headers, body, true), 120_000, "No reply from " + target);
    }

    /**
     * Runs blocking work on another thread while time passes here: the app may need the main
     * thread to answer it. Throws what the work threw, or an IOException with the given message
     * if it did not finish within the timeout.
     */
    private <T> T meanwhile(Callable<T> work, long timeoutMillis, String late) throws Exception {
        CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
            try { return work.call(); } catch (Exception failure) { throw new CompletionException(failure); }
        });
        if (!await(result::isDone, timeoutMillis)) throw new IOException(late);
        try {
            return result.get();
        } catch (ExecutionException failure) {
            throw (Exception) failure.getCause();
        }
    }

    /** A request to the loopback origin from outside the WebView, without the app's cookie. */
    public static Reply request(String method, String target, Map<String, String> headers, byte[] body)
            throws IOException {
        return request(method, target, headers, body, false);
    }

    private static Reply request(String method, String target, Map<String, String> headers, byte[] body,
            boolean cookie) throws IOException {
        try (Socket socket = new Socket(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 3093)) {
            socket.setSoTimeout(120_000);
            StringBuilder head = new StringBuilder(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1:3093\r\n");
            if (cookie) head.append("Cookie: ").append(CookieManager.getInstance().getCookie(ORIGIN)).append("\r\n");
            headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            if (body != null) head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream output = socket.getOutputStream();
            output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) output.write(body);
            output.flush();
            return parse(socket.getInputStream().readAllBytes());
        }
    }

    private static Reply parse(byte[] raw) throws IOException {
        int end = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (end < 0) throw new IOException("Incomplete reply");
        String[] lines = new String(raw, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        byte[] body = java.util.Arrays.copyOfRange(raw, end + 4, raw.length);
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) body = dechunk(body);
        return new Reply(Integer.parseInt(lines[0].split(" ")[1]), headers, body);
    }

    private static byte[] dechunk(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int line = indexOf(body, new byte[] {'\r', '\n'}, at);
            if (line < 0) throw new IOException("Bad chunk");
            int size = Integer.parseInt(new String(body, at, line - at, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) return out.toByteArray();
            out.write(body, line + 2, size);
            at = line + 2 + size + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * The app recreated its activity: the system shows the new window and gives it focus (as in
     * start), and the page's part moves to the new WebView.
     */
    private void follow() {
        activity = controller.get();
        showInFront(controller);
        browser = find(activity.getWindow().getDecorView(), WebView.class);
        web = Shadow.extract(browser);
        log.accept("The activity was recreated");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the activity the app started for a result, as the system does: the app goes behind it,
     * it runs in front until it finishes (time passes meanwhile), and its result reaches the app,
     * which then comes back to the front. False if it did not finish within the timeout.
     */
    public boolean runStartedActivity(long timeoutMillis) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        log.accept("The app starts " + started.intent.getComponent().getShortClassName());
        controller.windowFocusChanged(false);
        controller.pause();
        ActivityController<? extends android.app.Activity> front = Robolectric.buildActivity(
            Class.forName(started.intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), started.intent).setup();
        showInFront(front);
        controller.stop();
        boolean finished = await(front.get()::isFinishing, timeoutMillis);
        if (!front.get().isFinishing()) front.get().finish();
        front.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, shadowOf(front.get()).getResultCode(), shadowOf(front.get()).getResultIntent());
        controller.resume();
        showInFront(controller);
        return finished;
    }

    /**
     * The phone's browser for the sign-in page the app last opened with ACTION_VIEW: it loads the
     * page from the sign-in stand-in, where the user signs in and agrees, and follows the page's
     * redirect back to the loopback address the app listens on. Returns the page the app answers.
     */
    public Reply browseSignIn() throws Exception {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !android.content.Intent.ACTION_VIEW.equals(intent.getAction())) throw new IOException("No browser was opened");
        String start = intent.getDataString();
        log.accept("The browser opens " + start.replaceFirst("\\?.*", ""));
        return meanwhile(() -> {
            String url = start;
            for (int hop = 0; ; hop++) {
                java.net.HttpURLConnection connection =
                    (java.net.HttpURLConnection) new java.net.URL(url).openConnection(java.net.Proxy.NO_PROXY);
                connection.setInstanceFollowRedirects(false);
                connection.setReadTimeout(60_000);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status / 100 == 3 && location != null && hop < 5) {
                    connection.disconnect();
                    url = location;
                    continue;
                }
                InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return new Reply(status, Map.of(), body == null ? new byte[0] : body.readAllBytes());
            }
        }, 60_000, "The sign-in page did not finish");
    }

    /** What the home network does at each step, e.g. announce the desktop's service (HomeNetwork). */
    public Runnable network = () -> { };
}
