/*
 * Checks SaveTracker's two counters, one of save failures kept per file and one of polls that
 * found nothing to do.
 */
package app.garlara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTrackerTest {
    @Test public void retriesAFileThreeTimesThenGivesUpUntilItSucceeds() {
        SaveTracker t = new SaveTracker();
        assertFalse(t.recordFailure("a"));
        assertFalse(t.recordFailure("a"));
        assertTrue(t.shouldTry("a"));
        // The third failure of "a" returns true; "a" is then skipped until recordSuccess, while
        // "b" is unaffected.
        assertTrue(t.recordFailure("a"));
        assertFalse(t.shouldTry("a"));
        assertTrue(t.shouldTry("b"));
        t.recordSuccess("a");
        assertTrue(t.shouldTry("a"));
    }

    @Test public void stopsAfterEightIdleOrFailedPollsAndABusyPollResets() {
        SaveTracker t = new SaveTracker();
        for (int i = 0; i < 7; i++) assertTrue(t.tick(false, false));
        assertTrue(t.tick(true, false));
        for (int i = 0; i < 4; i++) assertTrue(t.tick(false, false));
        assertTrue(t.tick(false, true));
        for (int i = 0; i < 5; i++) assertTrue(t.tick(false, false));
        assertTrue(t.tickError());
        assertTrue(t.tickError());
        // Trace: a busy tick and a tick(false, true) each reset the count, so the 5 idle polls
        // plus 3 errors make the eighth in a row, and the third error returns false.
        assertFalse(t.tickError());
    }
}
