/*
 * Checks NativeLocalHealthLifecycle's gate for local health checks. begin(onLoopback) hands out a
 * Ticket only while resumed, on loopback, and with no other check in flight. complete(ticket) then
 * reports CURRENT, RECHECK or STALE, depending on what pause, resume and close did since the
 * ticket was taken. close is final: afterwards resume returns false and begin returns null.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altavan.ai.NativeLocalHealthLifecycle.Completion;
import com.altavan.ai.NativeLocalHealthLifecycle.Ticket;
import org.junit.Test;

/** One local health check at a time, judged by whether the app left the foreground meanwhile. */
public class NativeLocalHealthLifecycleTest {
    @Test public void oneCheckAtATimeWhileInForeground() {
        NativeLocalHealthLifecycle life = new NativeLocalHealthLifecycle();
        // resume() returns true only on a change into the resumed state. begin therefore needs a
        // resume first, and a second resume reports false.
        assertNull("not resumed yet", life.begin(true));
        assertTrue(life.resume());
        assertFalse("already resumed", life.resume());
        assertNull("not on loopback", life.begin(false));
        Ticket ticket = life.begin(true);
        assertNotNull(ticket);
        assertNull("one in flight", life.begin(true));
        assertTrue(life.owns(ticket));
        assertEquals(Completion.CURRENT, life.complete(ticket));
        assertFalse(life.owns(ticket));
        // Completing gives the ticket back. A second complete of the same ticket, or of null, is
        // STALE and leaves a newer ticket in flight untouched.
        assertEquals(Completion.STALE, life.complete(ticket));
        Ticket next = life.begin(true);
        assertEquals("an old ticket leaves the new one alone", Completion.STALE, life.complete(ticket));
        assertTrue(life.owns(next));
        assertEquals(Completion.STALE, life.complete(null));
        assertEquals(Completion.CURRENT, life.complete(next));
    }

    @Test public void pauseResumeAndCloseBumpTheEpoch() {
        NativeLocalHealthLifecycle life = new NativeLocalHealthLifecycle();
        life.resume();
        Ticket ticket = life.begin(true);
        life.pause();
        assertTrue(life.resume());
        // A check begun before a pause and finished after the next resume gets RECHECK, because
        // its answer spans a stay in the background.
        assertEquals(Completion.RECHECK, life.complete(ticket));

        ticket = life.begin(true);
        life.pause();
        // Finished while paused, the check is STALE and begin still refuses. After the next resume
        // the old ticket no longer blocks a new one.
        assertEquals("completed in background", Completion.STALE, life.complete(ticket));
        assertNull(life.begin(true));
        life.resume();
        assertNotNull("the stale check no longer blocks", ticket = life.begin(true));

        life.close();
        assertFalse(life.owns(ticket));
        assertEquals(Completion.STALE, life.complete(ticket));
        assertFalse(life.resume());
        assertNull(life.begin(true));
    }
}
