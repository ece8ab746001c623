package com.talbemex.dms.imported.camerasettings;

/**
 * Rule filter on the device model (Build.MODEL).
 */
public class ModelName extends MatchBase {
}
