package com.talbemex.dms.internal.scheduler;

import static org.junit.Assert.assertTrue;

import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class SchedulerTest {

    @Test
    public void publishesPerformanceDataWhileAReaderRuns() throws Exception {
        Scheduler scheduler = Scheduler.getInstance();
        BlockingQueue<ElapsedRecord> published = new ArrayBlockingQueue<>(100);
        Scheduler.PerformanceDataListener listener = published::offer;
        scheduler.addPerformanceListener(listener);
        PerformanceTracker tracker = scheduler.registerReader("Barcode", Scheduler.ReaderType.Barcode,
                BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Medium);
        try {
            for (int i = 0; i < 5; i++) {
                tracker.endOperation(tracker.startOperation(TimeEntry.TimeEntryType.Reading, 16));
            }
            ElapsedRecord record;
            do {
                record = published.poll(5, TimeUnit.SECONDS);
            } while (record.mReadOperations == 0);
            Map<String, String> perfData = scheduler.getPerfData();
            assertTrue(perfData.containsKey("Barcode"));
        } finally {
            scheduler.unregisterReader(tracker);
            scheduler.removePerformanceListener(listener);
        }
    }
}
