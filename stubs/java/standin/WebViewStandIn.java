/*
 * Stand-in for the phone's Android System WebView under Robolectric, whose shadow WebView has no
 * Chrome user agent, no androidx.webkit features and runs no JavaScript. These shadows give the
 * WebView a current Chrome user agent, report WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT
 * supported, and keep the message listeners and document-start scripts the app registers, the
 * URLs it loads (with their history, for going back) and the scripts it evaluates. The run plays
 * the page (see Phone): it reads pages through the loopback proxy and posts what the page would
 * with post(), as the own-origin main frame.
 */
package standin;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStandIn {
    /** The user agent of a current Android System WebView. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 15; Pixel 8 Build/AP4A.250105.002; wv) "
        + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/143.0.7499.34 Mobile Safari/537.36";
    static final String ORIGIN = "http://127.0.0.1:3093";

    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new WeakHashMap<>();
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();

    private WebViewStandIn() {}

    /** Posts a string to a channel as the page of the own origin in the main frame would. */
    public static boolean post(WebView view, String channel, String data) {
        WebViewCompat.WebMessageListener listener;
        synchronized (listeners) {
            listener = listeners.getOrDefault(view, Map.of()).get(channel);
        }
        if (listener == null) return false;
        listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(ORIGIN), true, null);
        return true;
    }

    /** The document-start scripts registered on a WebView, in order. */
    public static List<String> documentStartScripts(WebView view) {
        synchronized (listeners) {
            return new ArrayList<>(scripts.getOrDefault(view, List.of()));
        }
    }

    /** A script the app ran on the page, with the callback that takes the page's answer. */
    public static final class Script {
        public final String source;
        public final ValueCallback<String> callback;
        Script(String source, ValueCallback<String> callback) { this.source = source; this.callback = callback; }
    }

    @Implements(WebView.class)
    public static class ChromeWebView extends ShadowWebView {
        private boolean userAgentSet;
        private final List<String> loads = new ArrayList<>();
        private final List<Script> evaluated = new ArrayList<>();

        /** The URLs loaded since the last call, in order. */
        public synchronized List<String> takeLoads() {
            List<String> taken = new ArrayList<>(loads);
            loads.clear();
            return taken;
        }

        /** The scripts evaluated since the last call, in order. */
        public synchronized List<Script> takeScripts() {
            List<Script> taken = new ArrayList<>(evaluated);
            evaluated.clear();
            return taken;
        }

        @Implementation
        @Override protected void loadUrl(String url) {
            super.loadUrl(url);
            // Each load is a new history entry after the current one, as in a WebView.
            pushEntryToHistory(url);
            synchronized (this) { loads.add(url); }
        }

        @Implementation
        @Override protected void goBackOrForward(int steps) {
            super.goBackOrForward(steps);
            // Going back or forward loads that entry's page again.
            synchronized (this) { loads.add(getUrl()); }
        }

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (this) { evaluated.add(new Script(script, callback)); }
        }

        @Implementation
        @Override protected WebSettings getSettings() {
            WebSettings settings = super.getSettings();
            if (!userAgentSet) {
                userAgentSet = true;
                settings.setUserAgentString(USER_AGENT);
            }
            return settings;
        }
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Channels {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            if (!origins.contains(ORIGIN)) return;
            synchronized (listeners) {
                listeners.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(name, listener);
            }
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            synchronized (listeners) {
                if (origins.contains(ORIGIN)) scripts.computeIfAbsent(view, v -> new ArrayList<>()).add(script);
            }
            return () -> {
                synchronized (listeners) {
                    scripts.getOrDefault(view, new ArrayList<>()).remove(script);
                }
            };
        }

        @Resetter
        public static void reset() {
            synchronized (listeners) {
                listeners.clear();
                scripts.clear();
            }
        }
    }
}
