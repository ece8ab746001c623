/*
 * Checks that DoubleCheck.of calls the wrapped provider once and then keeps returning its value,
 * that it hands back an already-wrapped provider unchanged, and that it throws
 * IllegalStateException when a re-entrant call yields a different value.
 */
package injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

public class DoubleCheckTest {

    @Test
    public void callsTheProviderOnceAndKeepsItsValue() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> provider = DoubleCheck.of(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        assertSame(provider.get(), provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, DoubleCheck.of(provider));
    }

    @Test
    public void recursiveCallReturningAnotherValueThrows() {
        // A one-slot array lets the lambda reach the wrapper it is being assigned to.
        Provider<Object>[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = DoubleCheck.of(() -> {
            // Only the first call recurses, so the nested call and the outer call each return
            // their own new Object.
            if (depth.incrementAndGet() == 1) {
                self[0].get();
            }
            return new Object();
        });
        try {
            self[0].get();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
