/*
 * Resolves a payload with Resolver against a StandInServer serving stubs/data, with
 * ResolverService bound inside the test process through Robolectric. The Resolver built by
 * resolver stores its callback outcome in resolved or error. resolveAndRelease calls resolve,
 * waits until one of those two is set, and then releases the resolver. start comes before each
 * resolve, and the server is started in setUp and stopped in tearDown.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.resolver.ResolverService;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    private static final Payload DOT = new Payload("GC41.KE.WOM1.v5.0001DDCB");
    private StandInServer server;
    private ResolvedContent resolved;
    private Resolver.ResolveError error;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // Binding to ResolverService's component returns the binder from a ResolverService that
        // Robolectric creates, so the resolver's bind reaches that service's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ResolverService.class),
                Robolectric.setupService(ResolverService.class).onBind(null));
        server = StandInServer.start(new File("stubs/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void resolve(String url) throws InterruptedException {
        Resolver resolver = resolver(url);
        resolver.start();
        resolveAndRelease(resolver);
    }

    private Resolver resolver(String url) {
        // The anonymous Resolver writes the callback outcome into the test's fields, which are
        // what the assertions read.
        return new Resolver("user", "password", false, url) {
            @Override
            public void onPayloadResolved(ResolvedContent content) {
                resolved = content;
            }

            @Override
            public void onError(Payload payload, ResolveError errorNum) {
                error = errorNum;
            }
        };
    }

    private void resolveAndRelease(Resolver resolver) throws InterruptedException {
        resolver.resolve(DOT);
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s. Idling comes
        // first so that callbacks already posted run before the thread sleeps.
        for (int i = 0; i < 500 && resolved == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        resolver.release();
    }

    @Test
    public void resolvesPayloadToItsContent() throws Exception {
        resolve(server.baseUrl() + "resolver");

        assertNull(error);
        assertEquals(DOT, resolved.getPayload());
        // The correlation key, the two content items and the product detail all come from the
        // server's data for the value 0001DDCB.
        assertEquals("corr-0001DDCB", resolved.getCorrelationKey());
        assertEquals(2, resolved.getContentItems().size());
        ContentItem page = resolved.getContentItems().get(0);
        assertEquals("Product page", page.getTitle());
        assertEquals("https://www.vendor.example/p/0001DDCB", page.getContent());
        ContentItem smartLabel = resolved.getContentItemsForCategory(ContentItem.Category.SmartLabel).get(0);
        // The SmartLabel item's title comes from the application's string resource. Its payload
        // keeps the path but shows the value as asterisks.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_smart_label), smartLabel.getTitle());
        assertEquals("GC41.KE.WOM1.v5.********", smartLabel.getPayload());
        assertTrue(resolved.isProductDetailAvailable());
        assertEquals("Acme", resolved.getProductDetail().getBrand());
    }

    @Test
    public void resolveRightAfterARestartWaitsForTheNewConnection() throws Exception {
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        Resolver resolver = resolver(server.baseUrl() + "resolver");
        // The first start is idled so its connection completes before release. The second start is
        // followed at once by resolve, with no idle in between, so the resolve has to wait for the
        // new connection.
        resolver.start();
        shadowOf(Looper.getMainLooper()).idle();
        resolver.release();
        resolver.start();
        resolveAndRelease(resolver);

        assertEquals(DOT, resolved.getPayload());
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        // Starting and at once stopping a server gives a base URL where nothing listens. The
        // resolve then ends in onError with Error_Network, and resolved stays null.
        StandInServer stopped = StandInServer.start(new File("stubs/data"));
        stopped.stop();
        resolve(stopped.baseUrl() + "resolver");

        assertNull(resolved);
        assertEquals(Resolver.ResolveError.Error_Network, error);
    }
}
