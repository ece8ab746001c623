package com.talbemex.dms.internal.scheduler;

import android.util.Log;

import androidx.annotation.Nullable;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is shared between audio and video, and, as such, cannot have any
 * audio or video references. Its purpose is to regulate resources and to dole
 * out CPU time to the various audio and video engines so that the system can
 * maintain an expected performance level.
 *
 * Performance data is collected from the registered performance trackers and
 * published periodically to listeners. This is implemented as a singleton.
 *
 *     Public interface:
 *         Scheduler.getInstance()
 *
 *         scheduler.addPerformanceListener(listener)
 *            scheduler.removePerformanceListener(listener)
 *
 *            scheduler.registerReader(name, type, strategy, priority) --> performanceTracker
 *                listener(Periodic perf data from all Trackers)
 *            scheduler.unregisterReader(performanceTracker)
 */
public class Scheduler {
    private static final String TAG = "Scheduler";
    private static final boolean Always_Log_Scheduler_Data = false;

    /**
     * Sleep lengths in ms per step of mSleepTimeIndex. Index 0 is also the window every tracker
     * and the history are measured over, whatever the current sleep length.
     */
    private static final long[] Cycle_Length = { 1000, 1000 * 60, 1000 * 60 * 60 };  // 1 second, 1 minute, 1 hour
    /**
     * A cycle whose last 1000 ms held fewer than 2 read operations counts as idle.
     */
    private static final int Read_Threshold = 2;
    /**
     * The sleep only lengthens when more than 5 idle cycles occur in a row, so the 6th consecutive
     * idle cycle triggers it.
     */
    private static final int Cycles_Required_For_Change = 5;

    /*
     * Plug-in types, Plug-ins can register as audio or video readers.
     */
    public enum ReaderType {
        Audio,
        Talbemex,
        Barcode,
        ImageRec,
    }

    /*
     * Plug-in reader priorities.
     */
    public enum ReaderPriority {
        Realtime,
        High,
        Medium,
        Low,
        NonScheduled,
    }

    private static Scheduler mInstance;
    private List<PerformanceTracker> mReaders = new ArrayList<>();
    private List<PerformanceDataListener> mListeners = new ArrayList<>();
    private Thread mThread;
    private final Object mReaderLock = new Object();
    private final Object mListenerLock = new Object();
    private LoggingSet mLogger;                     // For tracking scheduling actions (in-memory only)
    private ElapsedRecordList mHistory = new ElapsedRecordList();      // Calculated perf data over time

    private boolean mLogSchedulerData = Always_Log_Scheduler_Data;
    private int mCycleCount;
    private boolean mHeaderDisplayed;
    private boolean mShutdown = false;
    private int mSleepTimeIndex = 0;
    private int mBelowThresholdCycles = 0;
    private Map<String, String> mPerfData = new HashMap<>();

    public interface PerformanceDataListener {
        void publishPerformanceData(ElapsedRecord debugPerfData);
    }

    /**
     * Created lazily on first call, and every caller then shares the same instance.
     */
    public static synchronized Scheduler getInstance() {
        if (mInstance == null) {
            mInstance = new Scheduler();
        }
        return mInstance;
    }

    private Scheduler() {
        initializeLogging();
    }

    private void initializeLogging() {
        mLogger = new LoggingSet();
        mCycleCount = 0;
        mHeaderDisplayed = false;
        mLogSchedulerData = Always_Log_Scheduler_Data;
    }

    private void startThread() {
        mShutdown = false;
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    private void stopThread() {
        // The flag is set before the interrupt, so the loop exits once the sleep is cut short
        // instead of running another cycle.
        mShutdown = true;
        mThread.interrupt();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
        // The join has already returned here, so the runner is no longer touching the logger. This
        // also restores mLogSchedulerData to its default, so a setLogSchedulerData value does not
        // survive a restart.
        initializeLogging();
    }

    public void addPerformanceListener(PerformanceDataListener listener) {
        synchronized (mListenerLock) {
            mListeners.add(listener);
        }
    }

    // Returns a copy of the latest per-reader data and clears it, or null if there is none
    @Nullable
    public Map<String, String> getPerfData() {
        synchronized (mReaderLock) {
            Map<String, String> mapOutput = null;
            // Returns null rather than an empty map when nothing has been collected since the last
            // call.
            if (mPerfData.size() != 0) {
                mapOutput = new HashMap<>(mPerfData);
                mPerfData.clear();
            }
            return mapOutput;
        }
    }

    public PerformanceTracker getPerformanceTracker(ReaderType type) {
        synchronized (mReaderLock) {
            PerformanceTracker tracker = null;
            for (PerformanceTracker currenttracker : mReaders) {
                // Returns the first registered tracker of this type, or null if none matches.
                if (currenttracker.mType == type) {
                    tracker = currenttracker;
                    break;
                }
            }
            return tracker;
        }
    }

    // Wakes the scheduler up from its current sleep period
    void nudge() {
        // At index 0 the thread already wakes every second. An interrupt makes sleepThread return
        // false, which drops the cycle back to 1 second.
        if (mSleepTimeIndex != 0) {
            mThread.interrupt();
        }
    }

    public synchronized PerformanceTracker registerReader(String name,
                                                           ReaderType readerType,
                                                           BaseReader.PerformanceStrategy performanceStrategy,
                                                           ReaderPriority readerPriority) {
        PerformanceTracker tracker = new PerformanceTracker(name, readerType, performanceStrategy, readerPriority, mLogger);
        boolean startRequired;
        synchronized (mReaderLock) {
            // The thread is started only for the first reader, and stopped again when the last one
            // is unregistered.
            startRequired = mReaders.size() == 0;
            mReaders.add(tracker);
        } // synchronized

        if (startRequired) {
            startThread();
        }

        return tracker;
    }

    public void removePerformanceListener(PerformanceDataListener listener) {
        synchronized (mListenerLock) {
            mListeners.remove(listener);
        }
    }

    public synchronized void unregisterReader(PerformanceTracker tracker) {
        boolean stopRequired;
        synchronized (mReaderLock) {
            mReaders.remove(tracker);
            // The size is read under the lock, but the thread is stopped outside it, because the
            // runner needs mReaderLock to finish its cycle. The method's own lock keeps a
            // concurrent registerReader from starting the thread until this stop has finished.
            stopRequired = mReaders.size() == 0;
        } // synchronized

        if (stopRequired) {
            stopThread();
        }
    }

    public void setLogSchedulerData(boolean logSchedulerData) {
        mLogSchedulerData = logSchedulerData;
    }

    final private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            ElapsedRecord aggregateData = new ElapsedRecord();

            while (!mShutdown) {
                ElapsedRecord peakMeasurementPeriodData = null;

                mCycleCount++;

                // The header is printed once, from the second cycle on, and again after each
                // restart.
                if (mLogSchedulerData && !mHeaderDisplayed && mCycleCount > 1) {
                    Log.v(TAG, "Sched: " + mLogger.listNames());
                    mHeaderDisplayed = true;
                }

                synchronized (mReaderLock) {
                    // Both the aggregate and the per-reader map hold only the current cycle's
                    // data.
                    aggregateData.clear();
                    mPerfData.clear();
                    for (PerformanceTracker tracker : mReaders) {
                        ElapsedRecord trackerData = tracker.updatePerformanceData(Cycle_Length[0]);

                        // Suppress reporting of ideal-FPS for audio readers
                        // TODO This is a bad hack.  It needs to become a specific property of readers
                        if (tracker.mType == ReaderType.Audio) {
                            // This keeps audio readers' expected time out of the aggregate and the
                            // published data.
                            trackerData.mExpectedTime = 0;
                        }

                        aggregateData.add(trackerData, true);

                        // Used by getPerfData()
                        mPerfData.put(tracker.getName(), trackerData.mDataString);
                    }

                    mHistory.addEntry(aggregateData);
                }

                // Listeners are called while mListenerLock is held. A listener must not add or
                // remove listeners from inside publishPerformanceData, because that would change
                // the list being iterated.
                peakMeasurementPeriodData = mHistory.getElapsedForSegment(Cycle_Length[0], false);
                synchronized (mListenerLock) {
                    for (PerformanceDataListener listener : mListeners) {
                        listener.publishPerformanceData(peakMeasurementPeriodData);
                    }
                }

                if (mLogSchedulerData) {
                    Log.v(TAG, "Sched: " + mLogger.listValues());
                }

                // First determine if we need to broaden our sleep time (and thus further
                // reduce the CPU impact)
                if (peakMeasurementPeriodData.mReadOperations < Read_Threshold) {
                    mBelowThresholdCycles++;
                } else {
                    mBelowThresholdCycles = 0;
                }

                // The counter restarts after each step, so going from 1 minute to 1 hour needs
                // another 6 idle cycles, about 6 minutes.
                if (mBelowThresholdCycles > Cycles_Required_For_Change) {
                    mBelowThresholdCycles = 0;
                    mSleepTimeIndex++;
                    // Clamped at the last entry, so the longest sleep is 1 hour.
                    if (mSleepTimeIndex >= Cycle_Length.length) {
                        mSleepTimeIndex = Cycle_Length.length - 1;
                    }
                }

                // Now go to sleep
                if (!sleepThread(Cycle_Length[mSleepTimeIndex])) {
                    mSleepTimeIndex = 0;
                    mBelowThresholdCycles = 0;
                }
            } // while
        } // run()

        private boolean sleepThread(long sleepDurationMs) {
            boolean fullTimeSlept = false;
            try {
                Thread.sleep(sleepDurationMs);
                fullTimeSlept = true;
            } catch (InterruptedException e) {
                // Interrupted by nudge() or stopThread()
            }
            return fullTimeSlept;
        }
    }; // runnable
}
