package app.garlara;

import java.util.HashMap;
import java.util.Map;

// Save-retry and idle-stop policy for DownloadService.
//
// Rules:
//  - a file is never retried more than MAX_TRIES times
//  - the foreground service must not run forever: once nothing is active and
//    nothing is still worth retrying, it stops after MAX_IDLE_TICKS idle polls
final class SaveTracker {
    static final int MAX_TRIES = 3;
    // Consecutive idle polls before the service stops.
    static final int MAX_IDLE_TICKS = 8;

    /**
     * Failure counts per item id; an absent id means zero failures.
     */
    private final Map<String, Integer> fails = new HashMap<>();
    private int idle = 0;

    boolean shouldTry(String id) {
        return fails.getOrDefault(id, 0) < MAX_TRIES;
    }

    // Returns true when this was the MAX_TRIES-th failure, i.e. the caller should
    // give up on this item (report it to the server so it is not retried anymore
    // either) rather than just moving on to the next poll tick.
    boolean recordFailure(String id) {
        int n = fails.getOrDefault(id, 0) + 1;
        fails.put(id, n);
        // With MAX_TRIES at 3, failures one and two return false. The third returns true, and from
        // then on shouldTry returns false.
        return n >= MAX_TRIES;
    }

    void recordSuccess(String id) {
        fails.remove(id);
    }

    // Returns true while the service should keep running, false once it should stop.
    boolean tick(boolean hasActiveJobs, boolean hasPendingSaves) {
        // Any busy poll resets the count: 7 idle polls followed by one active poll bring idle back
        // to 0.
        idle = (hasActiveJobs || hasPendingSaves) ? 0 : idle + 1;
        return idle < MAX_IDLE_TICKS;
    }

    // Counts a failed engine poll as an idle tick, so a permanently dead engine
    // cannot keep the service alive forever either.
    boolean tickError() {
        // Shares the counter with idle polls, so 5 idle polls followed by 3 failed polls also stop
        // the service.
        idle += 1;
        return idle < MAX_IDLE_TICKS;
    }
}
