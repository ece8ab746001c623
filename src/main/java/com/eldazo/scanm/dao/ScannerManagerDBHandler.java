/*
 * Opens the app's local SQLite file "ScannerManager.db" through Android's SQLiteOpenHelper. The
 * helper calls onCreate when the file has no schema yet, and onUpgrade when the stored version is
 * below the one passed to the constructor. onCreate builds four tables. DOT_INFO holds one row per
 * DOT_SEQ. DOT_METADATA holds per-language text keyed by DOT_SEQ and LANG_CD. DOT_OFFLINE_INFO
 * holds file rows keyed by DOT_SEQ and DOT_OFFLINE_SEQ. DOT_SCAN_HISTORY holds scan records with
 * their own autoincrementing key. onUpgrade brings a version 1 file up to date by adding the
 * DOT_INFO columns that version 2 introduced.
 */
package com.eldazo.scanm.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScannerManagerDBHandler extends SQLiteOpenHelper {

    public ScannerManagerDBHandler(Context context) {
        // The version 2 passed here decides routing: a file stored at version 1 goes through
        // onUpgrade, whose only branch covers oldVersion < 2, so any later schema change needs
        // both a higher number here and a new branch there.
        super(context, "ScannerManager.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A failing statement is logged and not rethrown, so onCreate still returns normally and
        // the helper records the file at version 2. Tables created before the failure stay in
        // place.
        try {
            // IF NOT EXISTS turns each statement into a no-op when the table is already there.
            // SAMPLE_IMG_PATH is declared without a type, so SQLite applies no type conversion to
            // its values.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_INFO (" +
                    " DOT_SEQ INTEGER," +
                    " DOT_ID TEXT," +
                    " DOT_TITLE TEXT ," +
                    " DOT_DESC TEXT," +
                    " DOT_MNG_TITLE TEXT ," +
                    " DOT_MNG_DESC TEXT," +
                    " DOT_TY TEXT ," +
                    " USE_YN TEXT DEFAULT 'Y'," +
                    " OFFLINE_YN TEXT DEFAULT 'N'," +
                    " LOOKUP_CNT INTEGER DEFAULT 0," +
                    " NEXT_DOT_ID TEXT ," +
                    " MAX_RECOG_CNT INTEGER DEFAULT 1," +
                    " DELAY_TM INTEGER DEFAULT 0," +
                    " SERVICE_TARGET TEXT ," +
                    " DOWNLOAD_URL TEXT ," +
                    " DEFAULT_LANG_CD TEXT DEFAULT 'ko'," +
                    " MULTI_LANG_YN TEXT DEFAULT 'N'," +
                    " START_DT TEXT DEFAULT '00000000000000'," +
                    " FINISH_DT TEXT DEFAULT '99991231235959'," +
                    " SERVICE_TY TEXT ," +
                    " ODROID_SIGNAL_YN TEXT DEFAULT 'N'," +
                    " ORG_SERVICE_ID TEXT," +
                    " CMPNY_CD TEXT," +
                    " CREAT_USER_CD TEXT," +
                    " CREAT_DT TEXT," +
                    " UPDT_USER_CD TEXT," +
                    " UPDT_DT TEXT," +
                    " DISPLAY_ORIENTATION TEXT DEFAULT 'P'," +
                    " ADD_METADATA_INFO TEXT," +
                    " USE_PASSWD_YN TEXT," +
                    " PROJECT_NM TEXT," +
                    " SAMPLE_IMG_PATH," +
                    " PRIMARY KEY (DOT_SEQ))");

            // One row per dot and language code; the composite key rejects a second row for the
            // same DOT_SEQ and LANG_CD pair.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_METADATA (" +
                    " DOT_SEQ INTEGER," +
                    " LANG_CD TEXT," +
                    " DOT_TITLE TEXT," +
                    " DOT_METADATA_DESC TEXT," +
                    " CREAT_USER_CD TEXT," +
                    " CREAT_DT TEXT," +
                    " UPDT_USER_CD TEXT," +
                    " UPDT_DT TEXT," +
                    " PRIMARY KEY (DOT_SEQ, LANG_CD))");

            // A dot can own several offline file rows, numbered by DOT_OFFLINE_SEQ within its
            // DOT_SEQ.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_OFFLINE_INFO (" +
                    " DOT_SEQ INTEGER," +
                    " DOT_OFFLINE_SEQ INTEGER," +
                    " DOT_FILE_PATH TEXT," +
                    " FILE_NAME TEXT," +
                    " ORG_FILE_NAME TEXT," +
                    " FILE_CONNECT_URI TEXT," +
                    " FILE_DESC TEXT," +
                    " CONTENT_TY TEXT," +
                    " DOWNLOAD_FILE_YN TEXT DEFAULT 'N'," +
                    " ACTION_TY TEXT," +
                    " CREAT_USER_CD TEXT," +
                    " CREAT_DT TEXT," +
                    " UPDT_USER_CD TEXT," +
                    " UPDT_DT TEXT," +
                    " PRIMARY KEY (DOT_SEQ, DOT_OFFLINE_SEQ))");

            // History rows copy the display fields instead of referencing DOT_INFO, and there is
            // no foreign key, so they stay readable after info rows change or are removed.
            // AUTOINCREMENT keeps H_SEQ values from being reused after deletes.
            db.execSQL("CREATE TABLE IF NOT EXISTS DOT_SCAN_HISTORY (" +
                    " H_SEQ INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " DOT_SEQ INTEGER," +
                    " DOT_TY TEXT," +
                    " DOT_ID TEXT," +
                    " DOT_TITLE TEXT," +
                    " DOT_SUBTITLE TEXT," +
                    " DOT_DESC TEXT," +
                    " SERVICE_TARGET TEXT," +
                    " READ_YN TEXT," +
                    " CONTENT_TY TEXT," +
                    " ACTION_TY TEXT," +
                    " FILE_CONNECT_URI TEXT," +
                    " DISPLAY_ORIENTATION TEXT DEFAULT 'P'," +
                    " ODROID_SIGNAL_YN TEXT DEFAULT 'N'," +
                    " FILE_NAME TEXT," +
                    " SCAN_DATE TEXT," +
                    " THUMBNAIL TEXT)");
            Log.e("DEBUG-LOG", "QUERY onCreate");
        } catch (Exception ex) {
            Log.e("ERROR-LOG", ex.toString());
        }
    }

    /**
     * A version 1 file gets the columns that version 2 added. None of these statements are caught,
     * so one failing ALTER throws out of the method and the helper's upgrade transaction is rolled
     * back.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2){
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN DISPLAY_ORIENTATION TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN ADD_METADATA_INFO TEXT");
                // The column added above has no default, so rows already in the table are set to
                // 'P' here to match what onCreate would give them.
                db.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
                db.execSQL("UPDATE DOT_INFO SET DISPLAY_ORIENTATION='P'");
                // Existing rows get an empty string instead of NULL in the newly added
                // ADD_METADATA_INFO column.
                db.execSQL("UPDATE DOT_INFO SET ADD_METADATA_INFO=''");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN USE_PASSWD_YN TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN MAX_RECOG_CNT TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN PROJECT_NM TEXT");
                db.execSQL("ALTER TABLE DOT_INFO ADD COLUMN SAMPLE_IMG_PATH TEXT");
        }



    }
}
