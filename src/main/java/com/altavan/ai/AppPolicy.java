package com.altavan.ai;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class AppPolicy {
    public static final String ORIGIN = "http://127.0.0.1:3093";
    static final String POE_READER_API = "/api/user-ai/poe-reader";
    /**
     * 43 characters is the unpadded base64url length of a 32-byte SHA-256 digest, as PKCE S256
     * produces.
     */
    private static final Pattern STATE = Pattern.compile("^[A-Za-z0-9_-]{32}$");
    private static final Pattern CHALLENGE = Pattern.compile("^[A-Za-z0-9_-]{43}$");

    private long deadline;
    private String expectedState;

    public static boolean isOwn(String value) {
        URI uri = parse(value);
        return uri != null
            && "http".equalsIgnoreCase(uri.getScheme())
            && "127.0.0.1".equals(uri.getHost())
            && uri.getPort() == 3093
            && uri.getRawUserInfo() == null;
    }

    /**
     * URI.getHost keeps IPv6 brackets, hence the [::1] comparison.
     */
    public static boolean isHttps(String value) {
        URI uri = parse(value);
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && uri.getRawUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && !uri.getHost().equalsIgnoreCase("localhost")
            && !uri.getHost().startsWith("127.")
            && !uri.getHost().equals("[::1]");
    }

    public static boolean isCallback(String value) {
        URI uri = parse(value);
        return isOwn(value) && uri != null && "/openrouter/callback".equals(uri.getPath());
    }

    /**
     * Example: //API/./x/../Household-Sync becomes /api/household-sync. Slashes collapse first so
     * a leading // is not reparsed as an authority; any failure gives an empty path, which matches
     * no prefix.
     */
    private static String normalizedApiPath(String value) {
        URI uri = parse(value);
        if (uri == null || uri.getPath() == null) return "";
        try {
            return new URI(null, null, uri.getPath().replaceAll("/{2,}", "/"), null)
                .normalize()
                .getPath()
                .toLowerCase(Locale.ROOT);
        } catch (Exception error) {
            return "";
        }
    }

    static boolean poeReaderApi(String value) {
        return hasPrefix(normalizedApiPath(value), POE_READER_API);
    }

    /**
     * So /api/household-syncx does not match /api/household-sync.
     */
    private static boolean hasPrefix(String path, String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }

    public static boolean privateApi(String value) {
        String path = normalizedApiPath(value);
        for (String prefix : new String[] {
            "/api/household-sync",
            "/api/import/recipe-source",
            "/api/import/recipe-timing-refresh",
            POE_READER_API
        }) {
            if (hasPrefix(path, prefix)) return true;
        }
        return false;
    }

    /**
     * The trailing slash stops a blob from port 30930 passing.
     */
    public static boolean isOwnBlob(String value) {
        return value != null && value.startsWith("blob:" + ORIGIN + "/");
    }

    public static boolean isImage(String value) {
        return isOwnBlob(value) || (value != null && value.startsWith("data:image/"));
    }

    public boolean active() {
        return expectedState != null;
    }

    public boolean expired(long now) {
        // At exactly the deadline the sign-in already counts as expired.
        return active() && now >= deadline;
    }

    public void cancel() {
        expectedState = null;
        deadline = 0;
    }

    public boolean begin(String url, String top, long now) {
        URI uri = parse(url);
        if (!isOwn(top) || !isHttps(url) || uri == null || !"openrouter.ai".equalsIgnoreCase(uri.getHost())
            || !"/auth".equals(uri.getPath()) || uri.getFragment() != null) return false;
        Map<String, String> query = query(uri.getRawQuery());
        if (query == null || query.size() != 3 || !"S256".equals(query.get("code_challenge_method"))
            || !CHALLENGE.matcher(valueOrEmpty(query.get("code_challenge"))).matches()) return false;
        String callback = query.get("callback_url");
        URI callbackUri = parse(callback);
        if (!isCallback(callback) || callbackUri == null || callbackUri.getFragment() != null) return false;
        Map<String, String> callbackQuery = query(callbackUri.getRawQuery());
        if (callbackQuery == null || callbackQuery.size() != 1
            || !STATE.matcher(valueOrEmpty(callbackQuery.get("state"))).matches()) return false;
        expectedState = callbackQuery.get("state");
        deadline = now + 15L * 60L * 1000L;
        return true;
    }

    /**
     * Needs the recorded state plus a code or an error parameter; the pending state is not cleared
     * here.
     */
    public boolean matchesCallback(String value, long now) {
        URI uri = parse(value);
        if (!active() || expired(now) || !isCallback(value) || uri == null || uri.getFragment() != null) return false;
        Map<String, String> query = query(uri.getRawQuery());
        return query != null && expectedState.equals(query.get("state"))
            && (query.containsKey("code") || query.containsKey("error"));
    }

    /**
     * Both page and frame must be own, and no sign-in may be pending.
     */
    public boolean cameraAllowed(String page, String frame, boolean toplevel, long now) {
        return toplevel && !active() && !expired(now) && isOwn(page) && isOwn(frame);
    }

    public static String visibleOrigin(String value) {
        URI uri = parse(value);
        return uri == null || uri.getHost() == null ? "Unknown website" :
            uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
    }

    private static URI parse(String value) {
        try {
            return value == null ? null : new URI(value);
        } catch (Exception error) {
            return null;
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns null, treated as rejection, for a missing or over 8192-character query, a part
     * without '=', a repeated decoded key or bad encoding; a=1&a=2 and a=1&b both give null.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.length() > 8 * 1024) return null;
        try {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length != 2) return null;
                String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
                String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                if (result.put(key, value) != null) return null;
            }
            return result;
        } catch (Exception error) {
            return null;
        }
    }
}
