package com.talbemex.dms.internal;

import com.talbemex.dms.helpers.camerahelper.CameraInitProvider;

/**
 * Keeps the application context for the SDK (readers, Manager, Resolver) under the SDK's own
 * provider authority; the same provider as {@link CameraInitProvider}, whose getAppContext() it
 * shares.
 */
public class SdkInitProvider extends CameraInitProvider {
}
