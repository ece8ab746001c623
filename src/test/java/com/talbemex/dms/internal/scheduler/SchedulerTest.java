/*
 * Checks the shared Scheduler from two sides. One test registers a reader, feeds its
 * PerformanceTracker reading operations and waits for a published ElapsedRecord that counts them.
 * The other holds the scheduler thread inside a listener while the last reader is unregistered and
 * a new one registers, then checks that both calls finish. Each test adds its
 * PerformanceDataListener first and, in finally, removes it and unregisters its readers, because
 * Scheduler.getInstance hands every test the same scheduler.
 */
package com.talbemex.dms.internal.scheduler;

import static org.junit.Assert.assertTrue;

import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SchedulerTest {

    @Test
    public void publishesPerformanceDataWhileAReaderRuns() throws Exception {
        Scheduler scheduler = Scheduler.getInstance();
        // The capacity is 100 and the listener uses offer, so once the queue is full further
        // records are dropped rather than blocking the thread that publishes them.
        BlockingQueue<ElapsedRecord> published = new ArrayBlockingQueue<>(100);
        Scheduler.PerformanceDataListener listener = published::offer;
        scheduler.addPerformanceListener(listener);
        // The returned tracker is the handle both for the reading operations below and for the
        // unregister in finally.
        PerformanceTracker tracker = scheduler.registerReader("Barcode", Scheduler.ReaderType.Barcode,
                BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Medium);
        try {
            // Reads keep coming while waiting, so a slow machine still has some in the window
            // the scheduler measures.
            boolean counted = false;
            // Each round ends one reading operation and then waits up to 2 s for a record, for at
            // most 20 rounds (about 40 s). The loop stops at the first record whose
            // mReadOperations is above zero, because a record may arrive that counts no reads.
            for (int i = 0; i < 20 && !counted; i++) {
                // startOperation's result goes straight into endOperation, so each round records
                // exactly one completed Reading operation.
                tracker.endOperation(tracker.startOperation(TimeEntry.TimeEntryType.Reading, 16));
                ElapsedRecord record = published.poll(2, TimeUnit.SECONDS);
                counted = record != null && record.mReadOperations > 0;
            }
            assertTrue(counted);
            // The key checked is the name given at registration, "Barcode".
            Map<String, String> perfData = scheduler.getPerfData();
            assertTrue(perfData.containsKey("Barcode"));
        } finally {
            // The reader is unregistered before the listener is removed, so records published
            // during the stop still go to a queue that is being drained.
            scheduler.unregisterReader(tracker);
            scheduler.removePerformanceListener(listener);
        }
    }

    @Test
    public void aReaderRegisteredWhileTheLastOneIsUnregisteredGetsItsOwnSchedulerThread() throws Exception {
        Scheduler scheduler = Scheduler.getInstance();
        // The latch tells the test thread that the listener has been entered. The semaphore starts
        // with zero permits, so the scheduler thread blocks inside the listener until
        // gate.release.
        CountDownLatch publishing = new CountDownLatch(1);
        Semaphore gate = new Semaphore(0);
        // The first publication holds the scheduler thread, so unregistering the last reader
        // stays in its stop while another reader registers.
        Scheduler.PerformanceDataListener listener = record -> {
            // Only the first call waits, because getCount is zero after countDown. Later
            // publications pass straight through, so the scheduler is not held again after the
            // gate opens.
            if (publishing.getCount() > 0) {
                publishing.countDown();
                gate.acquireUninterruptibly();
            }
        };
        scheduler.addPerformanceListener(listener);
        Callable<PerformanceTracker> register = () -> scheduler.registerReader("Barcode", Scheduler.ReaderType.Barcode,
                BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Medium);
        PerformanceTracker first = register.call();
        // Blocks until the first reader's first record is being published, which means the
        // scheduler thread is now held in the listener.
        publishing.await();
        // Two pool threads are needed, because the unregister stays blocked while the register has
        // to run at the same time.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            Future<?> unregistered = threads.submit(() -> scheduler.unregisterReader(first));
            // The first sleep lets the unregister reach the held stop. The second lets the new
            // registration run into it before the gate is released.
            Thread.sleep(200);
            Future<PerformanceTracker> registered = threads.submit(register);
            Thread.sleep(200);
            gate.release();
            // Each call must finish within 5 s, otherwise get throws TimeoutException and the test
            // fails. The second reader is then unregistered, so the scheduler ends with no
            // readers.
            unregistered.get(5, TimeUnit.SECONDS);
            scheduler.unregisterReader(registered.get(5, TimeUnit.SECONDS));
        } finally {
            threads.shutdownNow();
            scheduler.removePerformanceListener(listener);
        }
    }
}
