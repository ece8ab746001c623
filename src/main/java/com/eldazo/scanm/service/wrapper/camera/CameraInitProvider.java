package com.eldazo.scanm.service.wrapper.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A dummy ContentProvider to expose the application context. This is useful for obtaining the Application Context
 * when you don't have access to a Context, such as in a static context.
 */
public final class CameraInitProvider extends ContentProvider {

    /**
     * Set only by the constructor and read by getAppContext(), so it stays null until the system
     * creates this provider.
     */
    private static CameraInitProvider instance;
    private Context appContext;

    public CameraInitProvider()
    {
        // The system creates providers declared in the manifest when the app process starts,
        // before Application.onCreate, so the static context is available early.
        instance = this;
    }

    /**
     * Gets the application context.
     *
     * @return This application's Context.
     */
    public static Context getAppContext()
    {
        // Throws NullPointerException if the provider has not been constructed yet, and returns
        // null until onCreate has run.
        return instance.appContext;
    }

    /**
     * Gets data about the provider, used for checking that the authority is a valid one.
     *
     * @param context  This application's Context.
     * @param info     ProviderInfo object for this provider.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // Check the Provider's Authority.
        Objects.requireNonNull(info, "CameraInitProvider ProviderInfo cannot be null.");
        // A placeholder authority means the manifest placeholder was never filled in. Throwing
        // here keeps onCreate from running.
        if ("<your-library-applicationid>.camerainitprovider".equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a " +
                    "missing applicationId variable in application's build.gradle.");
        }

        // ContentProvider.attachInfo calls onCreate, so the authority check must come before this
        // call.
        super.attachInfo(context, info);
    }

    /**
     * Gets a Context and saves it for future retrieval by the getAppContext() method.
     *
     * @return Always false.
     */
    @Override
    public boolean onCreate() {

        appContext = getContext();
        return false;
    }

    /**
     * Not applicable.
     */
    @Override
    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        // No data is exposed: every data method returns null or zero.
        return null;
    }

    /**
     * Not applicable.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Not applicable.
     */
    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    /**
     * Not applicable.
     */
    @Override
    @Nullable
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Not applicable.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
