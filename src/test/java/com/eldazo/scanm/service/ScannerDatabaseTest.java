/*
 * Robolectric tests of the scanner database through its DAO and ScannerApiBO. The first test
 * writes a version-1 file by hand and checks that opening it through the DAO adds the newer
 * columns, with their default values on existing rows. The second test checks that dotDataUpdate
 * reports a failed metadata insert as false, even though valid offline rows come after it in the
 * same update.
 */
package com.eldazo.scanm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.eldazo.scanm.dao.ScannerManagerDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/** The ScanM database as its DAO and ScannerApiBO read and write it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneFileGetsTheNewColumns() {
        // Written at the app's default database path, under the name the DAO opens.
        File file = app.getDatabasePath("ScannerManager.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the version-1 columns; displayOrientation does not exist yet, so any value for it
        // must come from the upgrade.
        old.execSQL("CREATE TABLE DOT_INFO (DOT_SEQ INTEGER, DOT_ID TEXT, PRIMARY KEY (DOT_SEQ))");
        old.execSQL("INSERT INTO DOT_INFO VALUES (5, 'D5')");
        // Setting version 1 makes the DAO's open path run its upgrade on this file.
        old.setVersion(1);
        old.close();
        HashMap<String, String> where = new HashMap<>();
        where.put("dotId", "D5");
        ScannerManagerDAO dao = new ScannerManagerDAO(app);
        dao.createGlobalConnection();
        dao.setUseEachConnection(false);
        // Row 5 existed before the upgrade, so "P" is the default the upgrade gives the new
        // column.
        assertEquals("P", dao.loadData("DOT_INFO", where).get(0).getString("displayOrientation"));
    }

    @Test
    public void failedMetadataWriteIsReportedThoughOfflineRowsFollow() {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("dotSeq", 7);
        meta.put("langCd", "en");
        // A key with no matching column makes this metadata row's insert fail.
        meta.put("noSuchColumn", "x");
        HashMap<String, Object> offline = new HashMap<>();
        offline.put("dotSeq", 7);
        offline.put("dotOfflineSeq", 1);
        HashMap<String, Object> dot = new HashMap<>();
        dot.put("dotSeq", 7);
        dot.put("dotId", "D7");
        dot.put("metadataLang", Collections.singletonList(meta));
        dot.put("offlineFileInfo", Collections.singletonList(offline));
        // The offline row is valid, yet the overall result must still be false because of the
        // failed metadata write.
        assertFalse(new ScannerApiBO(null, app).dotDataUpdate(dot));
    }
}
