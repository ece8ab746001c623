/*
 * Collects timed reading, waiting, buffering and dropped-operation entries and sums them into an
 * ElapsedRecord, either over a recent time window without removing anything or over the whole
 * list, which is then cleared. The list mCurrent is shared between callers and is guarded by mLock
 * in every method except size(). Entries are appended by addEntry, and trim prunes stale ones from
 * the front. Both summing methods and trim read list order as time order.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

class TimeEntryList {
    private List<TimeEntry> mCurrent = new ArrayList<>();
    private final Object mLock = new Object();

    private static final int Max_FrameRate = 30;     // Number of entries the logged data string is padded to

    /**
     * Callers already hold mLock. Returns the first entry's timestamp, or 0 when the list is
     * empty.
     */
    private long getOldestTimestamp() {
        long timestamp = 0;
        if (!mCurrent.isEmpty()) {
            timestamp = mCurrent.get(0).mTimestamp;
        }
        return timestamp;
    }

    /*
    * Used for incremental counting
    */
    void addEntry(TimeEntry entry) {
        synchronized (mLock) {
            mCurrent.add(entry);
        }
    }

    /*
     * Sums the entries within the given time window (bounded by the oldest entry) and builds
     *    the data string used for scheduler logging.
     */
    ElapsedRecord getElapsedForSegment(long threshold) {
        ElapsedRecord entry = new ElapsedRecord();
        StringBuilder records = new StringBuilder();
        synchronized (mLock) {
            long now = System.currentTimeMillis();
            // The window starts at whichever is later: the threshold cutoff or the first entry.
            // With now=10000, threshold=1000 and a first entry at 9500, oldest is 9500 and
            // mElapsedTime becomes 500. With an empty list, oldest is 9000.
            long oldest = Math.max(now - threshold, getOldestTimestamp());
            int eventCount = 0;

            for (TimeEntry line : mCurrent) {
                long logEntry = 0;
                // An entry built by the two-argument TimeEntry constructor keeps mTimestamp 0
                // until completeTimeOp runs, so it falls before oldest and is skipped.
                if (line.mTimestamp >= oldest) {
                    switch (line.mType) {
                        case Reading:
                            entry.mTimeReading += line.mElapsedMs;
                            entry.mReadOperations++;
                            eventCount++;
                            logEntry = line.getElapsedMs();
                            break;
                        case Waiting:
                            entry.mTimeWaiting += line.mElapsedMs;
                            logEntry = -1;  // Unnecessary for wait time
                            break;
                        case Buffering:
                            entry.mTimeBuffering += line.mElapsedMs;
                            logEntry = -1;  // Unnecessary for buffering time
                            break;
                        case Dropped_Scheduler:
                            entry.mDroppedOps_Schedule++;
                            logEntry = 0;
                            eventCount++;
                            break;
                        case Dropped_Perf:
                            entry.mDroppedOps_Perf++;
                            logEntry = 0;
                            eventCount++;
                            break;
                    }
                    // Expected duration is summed for every type inside the window, including
                    // waiting and buffering entries that are not logged.
                    entry.mExpectedTime += line.mExpectedDurationMs;
                    // -1 marks Waiting and Buffering entries as left out of the log string.
                    // Dropped entries log an elapsed time of 0 so that they still fill an
                    // "elapsed, expected" column pair.
                    if (logEntry != -1) {
                        if (records.length() != 0) {
                            records.append(", ");
                        }
                        records.append(logEntry);
                        records.append(", ");
                        records.append(line.mExpectedDurationMs);
                    }
                } // if within specified time frame
            } // for
            // For consistency in the log file, add in the unused entries
            while (eventCount < Max_FrameRate) {
                // Each reading or dropped event that is missing from the Max_FrameRate count adds
                // two empty columns. For example, 3 events append 27 ",," groups. With 30 or more
                // events, nothing is added.
                records.append(",,");
                eventCount++;
            }
            // Records the span the window actually covered, which is shorter than threshold when
            // the first entry is newer than the cutoff.
            entry.mElapsedTime = now - oldest;

            // Constructed data for scheduler logging
            records.append(", ");
            records.append(entry.mTimeReading);
            records.append(", ");
            records.append(entry.mTimeBuffering);
            records.append(", ");
            records.append(entry.mExpectedTime);
            records.append(", ");
            records.append(entry.mElapsedTime);
            entry.mDataString = records.toString();
        } // synchronized

        return entry;
    }

    /*
    * All entries are summed, then the list is cleared.
    */
    ElapsedRecord getElapsedRecordForAllEntries() {
        ElapsedRecord eventRecord = new ElapsedRecord();
        synchronized (mLock) {
            long oldestTimestamp = getOldestTimestamp();
            long now = System.currentTimeMillis();
            for (TimeEntry line : mCurrent) {
                switch (line.mType) {
                    case Reading:
                        eventRecord.mTimeReading += line.mElapsedMs;
                        eventRecord.mReadOperations++;
                        break;
                    case Waiting:
                        eventRecord.mTimeWaiting += line.mElapsedMs;
                        break;
                    case Buffering:
                        eventRecord.mTimeBuffering += line.mElapsedMs;
                        break;
                    case Dropped_Scheduler:
                        eventRecord.mDroppedOps_Schedule++;
                        break;
                    case Dropped_Perf:
                        eventRecord.mDroppedOps_Perf++;
                        break;
                }
                eventRecord.mExpectedTime += line.mExpectedDurationMs;
            } // for
            // The span runs from the first entry's timestamp up to now.
            eventRecord.mElapsedTime = now - oldestTimestamp;
            // Unlike getElapsedForSegment, this method consumes the entries, so each entry is
            // counted in only one full summary.
            mCurrent.clear();
        } // synchronized

        return eventRecord;
    }

    public void trim(long maxLength) {
        long cutoff = System.currentTimeMillis() - maxLength;
        synchronized (mLock) {
            boolean finished = false;
            // Pops entries from the front while they are older than the cutoff. The first newer
            // entry is put back at index 0 and stops the loop. With cutoff 9000 and timestamps
            // 8500, 8900, 9200, 8000, the first two are removed and 8000 stays behind 9200.
            while (!finished && mCurrent.size() != 0) {
                TimeEntry lowest = mCurrent.remove(0);
                if (lowest.mTimestamp < cutoff) {
                    continue;       // Remove this value from the list
                }
                // This value is within the threshold so it and all above can stay
                mCurrent.add(0, lowest);
                finished = true;
            }
        }
    }

    public int size() {
        return mCurrent.size();
    }
}
