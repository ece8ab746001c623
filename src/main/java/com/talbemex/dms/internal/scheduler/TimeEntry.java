package com.talbemex.dms.internal.scheduler;

/*
 * A data class for tracking reading, buffering, and waiting time for use in calculation FPS data and
 *    triggering changes in scheduling.
 */
public class TimeEntry {
    public enum TimeEntryType {
        Buffering,
        Waiting,
        Reading,
        Dropped_Scheduler,
        Dropped_Perf
    }

    /**
     * After the two-argument constructor, mElapsedMs holds the start time and mTimestamp is 0
     * until completeTimeOp() runs.
     */
    long mTimestamp, mElapsedMs, mExpectedDurationMs;
    TimeEntryType mType;

    TimeEntry(long duration, TimeEntryType lineType) {
        mElapsedMs = System.currentTimeMillis();
        mExpectedDurationMs = duration;
        mType = lineType;
    }

    /**
     * For example, a start at 5000 completed at 5040 gives mElapsedMs 40 and mTimestamp 5040.
     */
    void completeTimeOp() {
        mTimestamp = System.currentTimeMillis();
        mElapsedMs = mTimestamp - mElapsedMs;
    }

    /**
     * Used for a duration measured elsewhere. The timestamp is the moment of recording.
     */
    TimeEntry(long ms, long duration, TimeEntryType lineType) {
        mTimestamp = System.currentTimeMillis();
        mElapsedMs = ms;
        mExpectedDurationMs = duration;
        mType = lineType;
    }

    long getElapsedMs() {
        return mElapsedMs;
    }
}
