/*
 * Checks Manager's static helpers and its camera-settings knowledge base: symbology masks,
 * error-code texts, the rule shipped with the code, and a rule downloaded from a StandInServer
 * that applies only while the device's manufacturer and model match it. setUp runs SdkInitProvider
 * through Robolectric before every test and keeps the application context for resource lookups.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.resolver.Resolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void masksAddTheirSymbologies() {
        // A mask is the sum of its symbologies' bitmask values. Image_Talbemex plus
        // Image_SmartLabel gives 3, and Audio_Talbemex plus Image_QRCode gives 0x1000000 + 65536.
        assertEquals(3, BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex, BaseReader.ImageSymbology.Image_SmartLabel));
        assertEquals(0x1000000 + 65536, BaseReader.buildSymbologyMask(BaseReader.AudioSymbology.Audio_Talbemex, BaseReader.ImageSymbology.Image_QRCode));
        // The combined masks are pinned to fixed numbers, so adding or renumbering a symbology
        // changes these assertions.
        assertEquals(1576944, BaseReader.All_Barcode_1D_Readers);
        assertEquals(1642481, BaseReader.All_Image_Readers);
    }

    @Test
    public void errorCodesHaveTheirTexts() {
        assertEquals(context.getString(R.string.error_dms_reader_invalid_image_region),
                Manager.getDescriptionForErrorCode(BaseReader.ReaderError.Error_Invalid_Image_Region));
        // The reader's Error_Network has no text while the resolver's Error_Network has one, so
        // the lookup depends on the enum type and not just the constant name.
        assertNull(Manager.getDescriptionForErrorCode(BaseReader.ReaderError.Error_Network));
        assertEquals(context.getString(R.string.error_dms_resolver_network),
                Manager.getDescriptionForErrorCode(Resolver.ResolveError.Error_Network));
    }

    @Test
    public void shippedKbGivesTheDefaultRule() {
        // With nothing downloaded, the shipped base answers: version "1", rule "default", 1280x720
        // for camera 0, and the Camera2 string handed back unchanged.
        Manager manager = Manager.getInstance();
        assertEquals(new Point(1280, 720), manager.getRecommendedResolution(0));
        assertEquals("1", manager.getCameraSettingsKBVersion());
        assertEquals("default", manager.getCameraSettingsKBCurrentRuleName());
        assertEquals("preview-size=1280x720", manager.getRecommendedCamera2Parameters(0, "preview-size=1280x720"));
    }

    @Test
    public void downloadedKbRuleMatchesOnlyItsDevices() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/data"));
        try {
            // The base's URL is read from the default shared preferences under "cameraKbUrl".
            // commit writes it synchronously, before Manager is asked anything.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("cameraKbUrl", server.baseUrl() + "kb/camera_kb.json").commit();
            // Manufacturer and model are set before the first query so that the downloaded rule
            // can match them.
            ShadowBuild.setManufacturer("samsung");
            ShadowBuild.setModel("SM-G991B");
            Manager manager = Manager.getInstance();
            // The result is discarded. The loop below then waits up to 500 × 10 ms (about 5 s) for
            // KBDownload to report a successful download, and the assertions fail if it never
            // does.
            manager.getRecommendedResolution(0);
            for (int i = 0; i < 500 && !KBDownload.getInstance().isLastDownloadSuccesful(); i++) {
                Thread.sleep(10);
            }

            assertEquals(new Point(1920, 1080), manager.getRecommendedResolution(0));
            assertEquals("2", manager.getCameraSettingsKBVersion());
            assertEquals("samsung-galaxy-s", manager.getCameraSettingsKBCurrentRuleName());
            // The matched rule appends its own entries to the parameter string passed in,
            // separated by ";".
            assertEquals("preview-size=1280x720;sensitivityThreshold=60;focus-mode=macro",
                    manager.getRecommendedCamera2Parameters(0, "preview-size=1280x720"));
            // Parameters from an opened camera get the same rule applied, so focus-mode becomes
            // "macro".
            Camera.Parameters parameters = manager.getRecommendedCameraParameters(0, Camera.open().getParameters());
            assertEquals("macro", parameters.get("focus-mode"));

            // Changing only the model switches back to the default rule and resolution, so the
            // rule is matched again on each query.
            ShadowBuild.setModel("Pixel 8");
            assertEquals(new Point(1280, 720), manager.getRecommendedResolution(0));
            assertEquals("default", manager.getCameraSettingsKBCurrentRuleName());
        } finally {
            server.stop();
        }
    }
}
