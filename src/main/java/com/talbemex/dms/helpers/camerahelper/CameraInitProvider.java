package com.talbemex.dms.helpers.camerahelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * <p>
 * This class is used to get the application's context and to make sure the library is initialized, prior to the surface
 * view being called.  Having this initiated early allows the {@link CameraHelperAdaptive} to manage camera-1 and
 * camera-2 devices.
 * </p>
 */
public class CameraInitProvider extends ContentProvider {
    private Context mContext;
    private static CameraInitProvider mInstance;

    /**
     * Android creates content providers before Application.onCreate, so this records the instance
     * early enough for getAppContext.
     */
    public CameraInitProvider() {
        mInstance = this;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        Objects.requireNonNull(info, "CameraInitProvider ProviderInfo cannot be null.");
        //noinspection ConstantConditions
        if ("<your-library-applicationid>.camerainitprovider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build" +
                                            ".gradle.");
        }
        super.attachInfo(context, info);
    }

    /**
     * This returns null until onCreate has run, and throws NullPointerException if the provider
     * was never constructed.
     */
    public static Context getAppContext() {
        return mInstance.mContext;
    }

    /**
     * The provider only captures the context and serves no data, so every data method returns an
     * empty result.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
