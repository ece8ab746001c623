/*
 * Accumulates timing and operation counters for a reader over a span of time and derives ratios
 * and averages from them. Records are combined with add, which either adds or replaces the elapsed
 * time, and reset with clear.
 */
package com.talbemex.dms.internal.scheduler;

public class ElapsedRecord
{
    long mElapsedTime;
    long mExpectedTime;
    long mTimeBuffering;
    long mTimeWaiting;
    long mTimeReading;
    int mReadOperations;
    int mDroppedOps_Schedule;
    int mDroppedOps_Perf;

    String mDataString;

    /**
     * Reading time over expected time, e.g. 80 ms read against 100 ms expected gives 0.8; returns
     * 0 when no expected time was recorded.
     */
    float fractionOfExpected()
    {
        float rtn = 0;

        if (mExpectedTime != 0)
        {
            rtn = (float)mTimeReading / (float)mExpectedTime;
        }

        return rtn;
    }

    /**
     * Active time over elapsed time; with mElapsedTime 0 the float division gives NaN or Infinity
     * instead of throwing.
     */
    public float utilization()
    {
        return (float)activeTime() / (float)mElapsedTime;
    }

    public int totalOperations()
    {
        return mReadOperations + mDroppedOps_Schedule + mDroppedOps_Perf;
    }

    public long activeTime()
    {
        return mTimeBuffering + mTimeReading;
    }

    public long idleTime()
    {
        // Becomes negative when buffering and reading together exceed the elapsed time.
        return (mElapsedTime - (mTimeBuffering + mTimeReading));
    }

    /**
     * Divides totalTime by the fraction, e.g. 500 and 0.5 give 1000; no fields of this record are
     * used.
     */
    public float averageOverTime(long totalTime, float fractionOverTime)
    {
        return (float)totalTime / fractionOverTime;
    }

    public long averageReadTime()
    {
        long rtn = 0;

        if (mReadOperations != 0)
        {
            // Integer division, so 250 ms over 3 reads gives 83.
            rtn = mTimeReading / mReadOperations;
        }

        return rtn;
    }

    /**
     * Dropped operations of both kinds over all operations, e.g. 1 perf drop, 1 scheduler drop and
     * 2 reads give 0.5; returns 0 when there are none.
     */
    public float fractionDropped()
    {
        float rtn = 0;

        int total = (mDroppedOps_Perf + mDroppedOps_Schedule) + mReadOperations;

        if (total != 0 )
        {
            rtn = (float)(mDroppedOps_Perf + mDroppedOps_Schedule) / (float) total;
        }

        return rtn;
    }

    //This is really focused on building a full record for all operations up to the time of the request
    public ElapsedRecord add(ElapsedRecord record, boolean replacePrevious)
    {
        // With replacePrevious the incoming elapsed time overwrites this one instead of being
        // added; every other counter is always summed.
        if (replacePrevious)
            mElapsedTime = record.mElapsedTime;
        else {
            mElapsedTime = mElapsedTime + record.mElapsedTime;
        }
        mExpectedTime += record.mExpectedTime;
        mTimeBuffering += record.mTimeBuffering;
        mTimeWaiting += record.mTimeWaiting;
        mTimeReading += record.mTimeReading;
        mReadOperations += record.mReadOperations;
        mDroppedOps_Schedule += record.mDroppedOps_Schedule;
        mDroppedOps_Perf += record.mDroppedOps_Perf;

        // Data strings are joined with ", ", and the first one added to a record with no string is
        // taken as is.
        mDataString = mDataString == null ? record.mDataString : mDataString + ", " + record.mDataString;

        return this;
    }

    public void clear()
    {
        mElapsedTime = 0;
        mExpectedTime = 0;

        mTimeBuffering = 0;
        mTimeWaiting = 0;
        mTimeReading = 0;
        mReadOperations = 0;
        mDroppedOps_Schedule = 0;
        mDroppedOps_Perf = 0;

        mDataString = null;
    }
}
