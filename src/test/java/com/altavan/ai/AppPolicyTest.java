/*
 * Checks AppPolicy through its static URL tests and one instance that holds a pending sign-in. The
 * static checks each get URLs that must pass and URLs that must fail. The instance tests then use
 * the one request that auth() builds from the constants below. begin opens a 15-minute window.
 * While it is open the camera is refused, and matchesCallback accepts only a callback with the
 * same state. cancel closes the window again.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The URL rules MainActivity, the proxy and the export rest on, and the OpenRouter sign-in window. */
public class AppPolicyTest {
    /**
     * Thirty-two base64url characters; the begin test expects a copy one character shorter to be
     * refused.
     */
    private static final String STATE = "abcdefghijklmnopqrstuvwxyz012_-9";
    /**
     * Forty-three base64url characters, the length of an unpadded SHA-256 digest as S256 sends it;
     * the 42-character and '+'-ending variants below must both be refused.
     */
    private static final String CHALLENGE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnop_";
    /**
     * auth() URL-encodes this callback, so the state query ends up nested inside the callback_url
     * parameter.
     */
    private static final String CALLBACK = "http://127.0.0.1:3093/openrouter/callback";
    private static final long NOW = 1_000_000L;
    /**
     * 15 × 60 × 1000 = 900000 ms; expired is false at NOW + 899999 and true at NOW + 900000.
     */
    private static final long WINDOW = 15L * 60L * 1000L;

    /**
     * Only the callback is encoded; the challenge, method and extra text go in raw, so negative
     * cases can add duplicate parameters or fragments.
     */
    private static String auth(String callback, String challenge, String method, String extra) {
        return "https://openrouter.ai/auth?callback_url="
            + URLEncoder.encode(callback, StandardCharsets.UTF_8)
            + "&code_challenge=" + challenge + "&code_challenge_method=" + method + extra;
    }

    /**
     * The single request shape every positive begin case uses.
     */
    private static String auth() {
        return auth(CALLBACK + "?state=" + STATE, CHALLENGE, "S256", "");
    }

    @Test public void ownOriginAndHttpsRules() {
        assertTrue(AppPolicy.isOwn("http://127.0.0.1:3093/framework?x=1"));
        assertTrue(AppPolicy.isOwn("HTTP://127.0.0.1:3093"));
        for (String value : new String[] {null, "https://127.0.0.1:3093/", "http://127.0.0.1:30930/",
                "http://localhost:3093/", "http://127.0.0.1/", "http://u@127.0.0.1:3093/",
                "http://127.0.0.1:3093/a b", "blob:http://127.0.0.1:3093/x"}) {
            assertFalse(value, AppPolicy.isOwn(value));
        }
        assertTrue(AppPolicy.isHttps("https://openrouter.ai/auth"));
        assertTrue(AppPolicy.isHttps("HTTPS://example.com:443/x"));
        for (String value : new String[] {null, "http://example.com/", "https://example.com:8443/",
                "https://localhost/", "https://LOCALHOST/", "https://127.8.0.1/", "https://[::1]/",
                "https://u:p@example.com/", "https:/path", "https://bad_host/"}) {
            assertFalse(value, AppPolicy.isHttps(value));
        }
        assertTrue(AppPolicy.isCallback(CALLBACK + "?state=x"));
        assertFalse(AppPolicy.isCallback(CALLBACK + "/x"));
        assertFalse(AppPolicy.isCallback("https://127.0.0.1:3093/openrouter/callback"));
        // visibleOrigin reduces a URL to scheme and host, and gives a fixed label for text it
        // cannot parse.
        assertEquals("https://openrouter.ai", AppPolicy.visibleOrigin("https://openrouter.ai/auth?x"));
        assertEquals("Unknown website", AppPolicy.visibleOrigin("not a url"));
    }

    @Test public void blobAndImageRules() {
        assertTrue(AppPolicy.isOwnBlob("blob:http://127.0.0.1:3093/0d1c"));
        assertFalse(AppPolicy.isOwnBlob("blob:http://127.0.0.1:30930/0d1c"));
        assertFalse(AppPolicy.isOwnBlob("blob:https://example.com/0d1c"));
        assertFalse(AppPolicy.isOwnBlob("http://127.0.0.1:3093/0d1c"));
        assertFalse(AppPolicy.isOwnBlob(null));
        assertTrue(AppPolicy.isImage("blob:http://127.0.0.1:3093/0d1c"));
        assertTrue(AppPolicy.isImage("data:image/png;base64,AAAA"));
        assertFalse(AppPolicy.isImage("data:text/html,<b>x</b>"));
        assertFalse(AppPolicy.isImage("https://example.com/a.png"));
        assertFalse(AppPolicy.isImage(null));
    }

    /**
     * Paths are matched after case folding, collapsed slashes and dot segments, but by whole
     * segments: "/api/household-syncx" and a bare "/api/user-ai" fail. The origin does not matter,
     * as the example.com case shows.
     */
    @Test public void privateApiPathsAreNormalizedAndExact() {
        for (String path : new String[] {"/api/household-sync", "/api/household-sync/join?x=1",
                "//API/./x/../Household-Sync", "/api/import/recipe-source",
                "/api/import/recipe-timing-refresh/2", "/api/user-ai/poe-reader/token"}) {
            assertTrue(path, AppPolicy.privateApi("http://127.0.0.1:3093" + path));
        }
        assertTrue(AppPolicy.privateApi("https://example.com/api/household-sync"));
        for (String path : new String[] {"/api/household-syncx", "/api/household", "/api/user-ai",
                "/api/app-version", "/x/api/household-sync", "/"}) {
            assertFalse(path, AppPolicy.privateApi("http://127.0.0.1:3093" + path));
        }
        assertFalse(AppPolicy.privateApi(null));
        assertTrue(AppPolicy.poeReaderApi("http://127.0.0.1:3093/API/user-ai/poe-reader"));
        assertFalse(AppPolicy.poeReaderApi("http://127.0.0.1:3093/api/user-ai/poe-readers"));
    }

    /**
     * Camera access needs the own page, the own origin and true for the third argument, and a
     * pending sign-in blocks it until cancel.
     */
    @Test public void cameraOnlyForOwnTopLevelPagesOutsideSignIn() {
        AppPolicy policy = new AppPolicy();
        String own = "http://127.0.0.1:3093/framework";
        assertTrue(policy.cameraAllowed(own, "http://127.0.0.1:3093/", true, NOW));
        assertFalse(policy.cameraAllowed(own, "http://127.0.0.1:3093/", false, NOW));
        assertFalse(policy.cameraAllowed(own, "https://example.com/", true, NOW));
        assertFalse(policy.cameraAllowed("https://example.com/", "http://127.0.0.1:3093/", true, NOW));
        assertTrue(policy.begin(auth(), own, NOW));
        assertFalse(policy.cameraAllowed(own, "http://127.0.0.1:3093/", true, NOW));
        policy.cancel();
        assertTrue(policy.cameraAllowed(own, "http://127.0.0.1:3093/", true, NOW));
    }

    @Test public void signInBeginsOnlyForTheExactOpenRouterRequest() {
        AppPolicy policy = new AppPolicy();
        assertFalse(policy.active());
        assertTrue(policy.begin(auth(), "http://127.0.0.1:3093/framework", NOW));
        assertTrue(policy.active());
        assertFalse(policy.expired(NOW + WINDOW - 1));
        assertTrue(policy.expired(NOW + WINDOW));
        String top = "http://127.0.0.1:3093/";
        String good = CALLBACK + "?state=" + STATE;
        // Each candidate differs from auth() in one detail and gets a fresh policy, so a wrongly
        // accepted URL cannot leave a window open for the next case.
        for (String url : new String[] {
                auth(good, CHALLENGE, "plain", ""),
                auth(good, CHALLENGE.substring(1), "S256", ""),
                auth(good, CHALLENGE.substring(1) + "+", "S256", ""),
                auth(good, CHALLENGE, "S256", "&extra=1"),
                auth(good, CHALLENGE, "S256", "&code_challenge=" + CHALLENGE),
                auth(good, CHALLENGE, "S256", "#f"),
                auth(CALLBACK + "?state=" + STATE.substring(1), CHALLENGE, "S256", ""),
                auth(CALLBACK + "?state=" + STATE + "&code=1", CHALLENGE, "S256", ""),
                auth(CALLBACK + "?state=" + STATE + "#f", CHALLENGE, "S256", ""),
                auth(CALLBACK, CHALLENGE, "S256", ""),
                auth("http://127.0.0.1:3093/openrouter/other?state=" + STATE, CHALLENGE, "S256", ""),
                auth("https://evil.example/openrouter/callback?state=" + STATE, CHALLENGE, "S256", ""),
                auth().replace("https://openrouter.ai/auth", "http://openrouter.ai/auth"),
                auth().replace("openrouter.ai", "openrouter.ai.evil.example"),
                auth().replace("/auth?", "/auth/x?"),
                "https://openrouter.ai/auth"}) {
            AppPolicy fresh = new AppPolicy();
            assertFalse(url, fresh.begin(url, top, NOW));
            assertFalse(url, fresh.active());
        }
        assertFalse(new AppPolicy().begin(auth(), "https://example.com/", NOW));
        assertFalse(new AppPolicy().begin(auth(), null, NOW));
    }

    /**
     * The callback must carry the pending state once, plus either a code with a value or an error,
     * in either order. Matching does not use up the state, so the same callback passes twice.
     */
    @Test public void callbackNeedsTheSameStateAndACodeOrErrorInTime() {
        AppPolicy policy = new AppPolicy();
        String code = CALLBACK + "?state=" + STATE + "&code=abc";
        assertFalse("no sign-in pending", policy.matchesCallback(code, NOW));
        assertTrue(policy.begin(auth(), "http://127.0.0.1:3093/", NOW));
        assertTrue(policy.matchesCallback(code, NOW + 1));
        assertTrue("state stays pending", policy.matchesCallback(code, NOW + 2));
        assertTrue(policy.matchesCallback(CALLBACK + "?error=access_denied&state=" + STATE, NOW));
        for (String stray : new String[] {
                CALLBACK + "?state=" + STATE,
                CALLBACK + "?code=abc",
                CALLBACK + "?state=" + STATE.replace('a', 'b') + "&code=abc",
                CALLBACK + "?state=" + STATE + "&code",
                CALLBACK + "?state=" + STATE + "&state=" + STATE + "&code=abc",
                code + "#f",
                code.replace("/callback", "/callback/x"),
                code.replace("http://", "https://")}) {
            assertFalse(stray, policy.matchesCallback(stray, NOW));
        }
        // The deadline is exclusive, as with expired: NOW + WINDOW is already too late.
        assertFalse("at the deadline", policy.matchesCallback(code, NOW + WINDOW));
        policy.cancel();
        assertFalse(policy.active());
        assertFalse(policy.matchesCallback(code, NOW));
    }
}
