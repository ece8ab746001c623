/*
 * Throttles one reader by deciding which frames it reads and adapting a skip rate to measured
 * load. Callers time work with startOperation and endOperation and record drops with dropFrame or
 * signalFrameDropped, all stored in a TimeEntryList. updatePerformanceData sums that list over a
 * time segment, logs the figures and moves mCurrentSkipRate one step within the priority's row of
 * mParameters. shouldExecuteRead then uses that skip rate with the counters mFrameNumber and
 * mLastFrameProcessed to space reads.
 */
package com.talbemex.dms.internal.scheduler;

import androidx.annotation.NonNull;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.Locale;

public class PerformanceTracker
{
    private static final String TAG = "PerformanceTracker";

    private static final boolean Log_Performance_Data         = false;

    private String mName;
    private TimeEntryList mEntries = new TimeEntryList();
    private LoggingSet mLogger;
    private int mPriorityOrdinal;

    //per frame data from scheduler
    private int mLastFrameProcessed;
    /**
     * Advanced by both shouldExecuteRead and signalFrameDropped.
     */
    private int mFrameNumber;
    private int mCurrentSkipRate;
    Scheduler.ReaderType mType;
    private Scheduler.ReaderPriority mPriority;
    private BaseReader.PerformanceStrategy mStrategy;

    private Scheduler mScheduler;

    private static final String Entry_Read = " Read";
    private static final String Entry_Dropped_Sched = " Dropped - scheduler";
    private static final String Entry_Dropped_Perf = " Dropped - perf";
    private static final String Entry_PerfRate = " Perf Rate";
    private static final String Entry_PerfTarget = " Perf Target";
    private static final String Entry_SkipRate = " Skip Rate";

    /**
     * Ids returned by mLogger.addLogger in the constructor, used as keys for setValue in
     * updatePerformanceData.
     */
    private int mLogId_Read;
    private int mLogId_Drop_Sched;
    private int mLogId_Drop_Perf;
    private int mLogId_Perf;
    private int mLogId_Target;
    private int mLogId_Skip;

    /**
     * One row of throttle limits, e.g. (1, 4, 0.8f) keeps the skip rate between 1 and 4 and raises
     * it while reading takes more than 0.8 of the expected time.
     */
    private static class PerformanceParameters {
        int mMinSkipLevel;
        int mMaxSkipLevel;
        float mMaxUtilizationLevel;

        PerformanceParameters(int minSkipLevel, int maxSkipLevel, float maxRate)
        {
            mMinSkipLevel = minSkipLevel;
            mMaxSkipLevel = maxSkipLevel;
            mMaxUtilizationLevel = maxRate;
        }
    }

    // Indexed by reader priority ordinal
    private static final PerformanceParameters mParameters[] = {
            new PerformanceParameters(0, 0, 1.2f),
            new PerformanceParameters(1, 4, 0.8f),
            new PerformanceParameters(2, 6, 0.75f),
            new PerformanceParameters(3, 8, 0.40f),
            new PerformanceParameters(0, 0, 0.00f)
    };

    PerformanceTracker(@NonNull String name, Scheduler.ReaderType type, BaseReader.PerformanceStrategy strategy, Scheduler.ReaderPriority priority, LoggingSet logger)
    {
        // Guards the one-row-per-priority layout: a ReaderPriority without a matching mParameters
        // row fails here.
        if (Scheduler.ReaderPriority.values().length != mParameters.length)
        {
            throw new AssertionError("Mismatched array");
        }

        mName = name;
        mType = type;
        mStrategy = strategy;
        mPriority = priority;

        mPriorityOrdinal = mPriority.ordinal();

        // Starts at the row's lowest skip level.
        mCurrentSkipRate = mParameters[mPriorityOrdinal].mMinSkipLevel;

        mLogger = logger;
        // Six loggers per tracker, each named by the reader name plus one of the suffix constants
        // above.
        mLogId_Read = mLogger.addLogger(mName + Entry_Read);
        mLogId_Drop_Sched = mLogger.addLogger(mName + Entry_Dropped_Sched);
        mLogId_Drop_Perf = mLogger.addLogger(mName + Entry_Dropped_Perf);
        mLogId_Perf = mLogger.addLogger(mName + Entry_PerfRate);
        mLogId_Target = mLogger.addLogger(mName + Entry_PerfTarget);
        mLogId_Skip = mLogger.addLogger(mName + Entry_SkipRate);

        mScheduler = Scheduler.getInstance();
    }

    /**
     * Dropped entries carry an elapsed time of 0 and the given expected duration.
     */
    public void dropFrame(long expectedDuration, boolean dropDueToScheduler)
    {
        TimeEntry.TimeEntryType droppedType = dropDueToScheduler?TimeEntry.TimeEntryType.Dropped_Scheduler : TimeEntry.TimeEntryType.Dropped_Perf;
        TimeEntry droppedEntry = new TimeEntry(0, expectedDuration, droppedType);

       mEntries.addEntry(droppedEntry);
    }

    public long endOperation(TimeEntry timeEntry)
    {
        // Only entries passed here or through dropFrame are stored; the scheduler is nudged after
        // each completed operation.
        timeEntry.completeTimeOp();
        mEntries.addEntry(timeEntry);
        mScheduler.nudge();

        return timeEntry.getElapsedMs();
    }

    public boolean shouldExecuteRead()
    {
        boolean rtn = false;

        // Unmanaged streaming, file input and non-scheduled readers always read and do not advance
        // mFrameNumber.
        if (mStrategy == BaseReader.PerformanceStrategy.Streaming_Unmanaged || mStrategy == BaseReader.PerformanceStrategy.File)
        {
            rtn = true;
        }
        else if (mPriority == Scheduler.ReaderPriority.NonScheduled)
        {
            rtn = true;
        }
        else {
            // Example with skip rate 2 and last processed frame 10: frames 11 and 12 give deltas 1
            // and 2 and are skipped, while frame 13 gives 3, is read and becomes the last
            // processed frame. A skip rate of 0 reads every frame.
            int deltaFromLastProcessed = mFrameNumber - mLastFrameProcessed;

            if ((deltaFromLastProcessed <= mCurrentSkipRate) && (mCurrentSkipRate != 0)) {
                //has not hit next processable frame yet
            } else {
                rtn = true;
                mLastFrameProcessed = mFrameNumber;
            }
            mFrameNumber++;
        }

        return rtn;
    }

    public void signalFrameDropped(long expectedDuration, boolean dropDueToScheduler)
    {
        dropFrame(expectedDuration, dropDueToScheduler);
        // Advancing the counter keeps dropped frames in the spacing that shouldExecuteRead
        // measures.
        mFrameNumber++;
    }

    ElapsedRecord updatePerformanceData(long thisTime)
    {
        final ElapsedRecord rtnEntries = mEntries.getElapsedForSegment(thisTime);

        int minSkipRate = mParameters[mPriorityOrdinal].mMinSkipLevel;
        int maxSkipRate = mParameters[mPriorityOrdinal].mMaxSkipLevel;
        float maxUtilization = mParameters[mPriorityOrdinal].mMaxUtilizationLevel;

        // Audio readers skip logging but still have their skip rate adjusted below.
        if (mType != Scheduler.ReaderType.Audio)
        {
            // We're going to update the skip rate as part of this calculation, so
            // log the current skip rate.
            if (rtnEntries.mReadOperations != 0) {
                rtnEntries.mDataString = String.format(Locale.US, "%s, %.2f, %d",
                        rtnEntries.mDataString,
                        rtnEntries.fractionOfExpected(),
                        mCurrentSkipRate
                );
            }

            mLogger.setValue(mLogId_Read, rtnEntries.mReadOperations);
            mLogger.setValue(mLogId_Drop_Sched, rtnEntries.mDroppedOps_Schedule);
            mLogger.setValue(mLogId_Drop_Perf, rtnEntries.mDroppedOps_Perf);
            mLogger.setValue(mLogId_Perf, rtnEntries.fractionOfExpected());
            mLogger.setValue(mLogId_Target, maxUtilization);
            mLogger.setValue(mLogId_Skip, mCurrentSkipRate);
        }

        // Moves one step per call within the row's range, e.g. with row (2, 6, 0.75f) a fraction
        // of 0.9 at skip rate 3 gives 4 while 0.5 gives 2; with no expected time the fraction is
        // 0, so the rate falls.
        if (rtnEntries.fractionOfExpected() > maxUtilization)
        {
            //we are not meeting our performance reqs
            if (mCurrentSkipRate < maxSkipRate)
                mCurrentSkipRate++;
        }
        else
        {
            //we have a head room, increment our performance
            if (mCurrentSkipRate > minSkipRate)
                mCurrentSkipRate--;
        }

        // Trimming runs only after the sum is taken, so it cannot change this call's result.
        mEntries.trim(thisTime);

        return rtnEntries;
    }

    public int getCurrentSkipRate()
    {
        return mCurrentSkipRate;
    }

    public String getName()
    {
        return mName;
    }

    public BaseReader.PerformanceStrategy getPerformanceStrategy()
    {
        return mStrategy;
    }

    public ElapsedRecord getTimeData()
    {
        // Summed over every stored entry, unlike the time-bounded segment used by
        // updatePerformanceData.
        return mEntries.getElapsedRecordForAllEntries();
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy)
    {
        mStrategy = strategy;
    }

    public TimeEntry startOperation(TimeEntry.TimeEntryType type, long expectedDuration)
    {
        // The entry is not stored until it is handed to endOperation.
        return new TimeEntry(expectedDuration, type);
    }
}
