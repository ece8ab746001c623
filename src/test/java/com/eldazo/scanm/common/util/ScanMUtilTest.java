/*
 * Robolectric tests of two helpers: YuvHelper's NV21-to-bitmap conversion when the caller reuses
 * and changes the size object, and ZipUtil's return value when one file cannot be zipped or
 * unzipped. Each test works in a temporary folder that JUnit removes afterwards.
 */
package com.eldazo.scanm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The ScanM utilities that the scan screen's thumbnail and offline content rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanMUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void yuvHelperFollowsASizeTheCallerChanges() {
        YuvHelper helper = new YuvHelper(RuntimeEnvironment.getApplication());
        Point size = new Point(4, 2);
        // 12 bytes is exactly 4 × 2 × 3 / 2 for NV21. The same Point is then changed to 2 × 2 (6
        // bytes), and the width assertion shows the helper uses the new size rather than the first
        // one.
        helper.yuvFrameToBitmap(new byte[12], size, ImageFormat.NV21, 0);
        size.set(2, 2);
        Bitmap bitmap = helper.yuvFrameToBitmap(new byte[6], size, ImageFormat.NV21, 0);
        assertNotNull(bitmap);
        assertEquals(2, bitmap.getWidth());
    }

    @Test
    public void zipAndUnzipReportAFileThatFails() throws Exception {
        File source = folder.newFolder("source");
        Files.write(new File(source, "index.html").toPath(), "<p>".getBytes("UTF-8"));
        // A link to a file that does not exist gives zip an entry it cannot read; the test expects
        // false instead of an exception.
        Files.createSymbolicLink(new File(source, "gone.png").toPath(), new File(source, "missing").toPath());
        assertFalse(ZipUtil.zip(source.getPath(), folder.getRoot() + "/content.zip"));

        File archive = folder.newFile("clash.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // A file entry "a" followed by "a/b.txt", which needs "a" to be a directory, so
            // unpacking clashes and unzip must return false.
            zip.putNextEntry(new ZipEntry("a"));
            zip.putNextEntry(new ZipEntry("a/b.txt"));
        }
        assertFalse(ZipUtil.unzip(archive.getPath(), folder.newFolder("dest").getPath()));
    }
}
