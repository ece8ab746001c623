package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

//Purpose of this class is to keep a list of Elapsed records with a timestamp of when they were added.
//Clients can get an ElapsedRecord that sums the records added within a time segment.

class ElapsedRecordList
{
    /**
     * Rows are appended in arrival order, so index 0 is always the oldest. trimList and
     * getOldestTimestamp depend on that.
     */
    private List<ElapsedWithTime> mCurrent;

    private final Object mLock = new Object();

    private static final long mDropOffTime = 5000;  //drop entries that are older than 5 seconds

    /**
     * Called under mLock. Returns 0 for an empty list, which leaves the requested window start
     * unchanged in the max below.
     */
    private long getOldestTimestamp()
    {
        long rtn = 0;

        if (!mCurrent.isEmpty())
        {
            rtn = mCurrent.get(0).mTimestamp;
        }

        return rtn;
    }

    /**
     * Pops rows older than mDropOffTime from the front and stops at the first newer row, which is
     * put back.
     */
    private void trimList()
    {
        long currentTime = System.currentTimeMillis();
        boolean gotStart = false;

        synchronized (mLock)
        {
            while (!gotStart && mCurrent.size() != 0)
            {
                ElapsedWithTime entry = mCurrent.remove(0);
                long entryTime = currentTime - entry.mTimestamp;

                if (entryTime > mDropOffTime)
                {
                    //discard record
                }
                else
                {
                    //put record back into the list
                    mCurrent.add(0, entry);
                    gotStart = true;
                }
            }
        }
    }

    ElapsedRecordList()
    {
        mCurrent = new ArrayList<>();
    }

    void addEntry(ElapsedRecord entry)
    {
        ElapsedWithTime row = new ElapsedWithTime(entry);

        synchronized (mLock)
        {
            mCurrent.add(row);
        }
    }

    /**
     * Example: now 10000 and elapsedTime 3000 give a start of 7000. If the oldest row is at 8000,
     * the start becomes 8000 and mElapsedTime 2000.
     */
    ElapsedRecord getElapsedForSegment(long elapsedTime, boolean trimData)
    {
        ElapsedRecord rtn = new ElapsedRecord();

        synchronized (mLock)
        {
            long currentTime = System.currentTimeMillis();
            long oldestTimestamp = currentTime - elapsedTime;

            //clip the start of elapsed time for this to account for records that were dropped off.
            oldestTimestamp = Math.max(oldestTimestamp, getOldestTimestamp());

            for (int i = 0; i < mCurrent.size(); i++)
            {
                ElapsedWithTime row = mCurrent.get(i);

                if (row.mTimestamp >= oldestTimestamp)
                {
                    // Rows are summed with their elapsed times, but that total is overwritten
                    // below.
                    rtn.add(row.mRecord, false);
                }
            }

            //this needs to have elapsed time set separately
            rtn.mElapsedTime = currentTime - oldestTimestamp;
        }

        // Trimming takes the lock again on its own, after this read has finished.
        if (trimData)
        {
            trimList();
        }

        return rtn;
    }

    public int size()
    {
        return mCurrent.size();
    }

    //Internal class that holds a time stamp and a record
    private class ElapsedWithTime
    {
        ElapsedRecord mRecord;
        long mTimestamp;

        ElapsedWithTime(ElapsedRecord record)
        {
            // The timestamp marks when the record was added, not when its work ran.
            mTimestamp = System.currentTimeMillis();
            mRecord = record;
        }
    }
}
