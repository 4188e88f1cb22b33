/*
 * Drives NativeContentShellReset through one reset round. begin(page) takes a fresh nonce for a
 * page on the app's own origin, and matches(page) compares a page with the round's page.
 * reply(...) turns a page message into COMPLETE, FAILED or NONE, and clear() or navigation() ends
 * the round. A round holds one nonce and one page at a time, so each begin replaces the nonce, and
 * reply text carrying an earlier nonce stops counting.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.altavan.ai.NativeContentShellReset.Reply;
import org.junit.Test;

/** A shell cache reset round answers only its own nonce from the page it began on. */
public class NativeContentShellResetTest {
    private static final String PAGE = "http://127.0.0.1:3093/__native-content-reset";

    @Test public void beginNeedsAnOwnPage() {
        NativeContentShellReset reset = new NativeContentShellReset();
        // A null page, another host, a port that only starts with 3093, and a non-HTTP page are
        // each refused. A refused begin leaves no nonce behind, as the next check shows.
        for (String page : new String[] {null, "https://example.com/", "http://127.0.0.1:30930/", "about:blank"}) {
            assertThrows(IllegalArgumentException.class, () -> reset.begin(page));
        }
        assertNull(reset.nonce());
        reset.begin(PAGE);
        String first = reset.nonce();
        assertTrue(reset.matches(PAGE));
        // matches compares the whole address, so another path on the same origin is not the
        // round's page.
        assertFalse(reset.matches("http://127.0.0.1:3093/framework"));
        reset.begin(PAGE);
        assertNotEquals(first, reset.nonce());
    }

    @Test public void replyCountsOnlyTheNonceFromTheSamePageWhileResumed() {
        NativeContentShellReset reset = new NativeContentShellReset();
        assertEquals(Reply.NONE, reset.reply("shell-cleared:null", true, true, PAGE, true));
        reset.begin(PAGE);
        String cleared = "shell-cleared:" + reset.nonce();
        assertEquals(Reply.COMPLETE, reset.reply(cleared, true, true, PAGE, true));
        assertEquals(Reply.FAILED, reset.reply("shell-failed:" + reset.nonce(), true, true, PAGE, true));
        // Every boolean argument and the page must line up at once. Turning off any one flag,
        // adding a query to the page, or passing a null page gives NONE even with the right nonce.
        assertEquals(Reply.NONE, reset.reply(cleared, false, true, PAGE, true));
        assertEquals(Reply.NONE, reset.reply(cleared, true, false, PAGE, true));
        assertEquals(Reply.NONE, reset.reply(cleared, true, true, PAGE + "?x", true));
        assertEquals(Reply.NONE, reset.reply(cleared, true, true, null, true));
        assertEquals(Reply.NONE, reset.reply(cleared, true, true, PAGE, false));
        // Only the exact prefix followed by the current nonce counts. A trailing space, an empty
        // nonce, a null or empty message, or another prefix are all ignored.
        for (String data : new String[] {null, "", cleared + " ", "shell-cleared:", "ready:" + reset.nonce()}) {
            assertEquals(Reply.NONE, reset.reply(data, true, true, PAGE, true));
        }
        reset.begin(PAGE);
        assertEquals("stale nonce", Reply.NONE, reset.reply(cleared, true, true, PAGE, true));
        reset.clear();
        assertEquals(Reply.NONE, reset.reply(cleared, true, true, PAGE, true));
    }

    /**
     * navigation() returns true only when it ended a pending round, so a second call straight
     * after returns false.
     */
    @Test public void navigationAbandonsAPendingRound() {
        NativeContentShellReset reset = new NativeContentShellReset();
        assertFalse(reset.navigation());
        reset.begin(PAGE);
        String cleared = "shell-cleared:" + reset.nonce();
        assertTrue(reset.navigation());
        assertNull(reset.nonce());
        assertFalse(reset.matches(PAGE));
        assertEquals(Reply.NONE, reset.reply(cleared, true, true, PAGE, true));
        assertFalse(reset.navigation());
    }
}
