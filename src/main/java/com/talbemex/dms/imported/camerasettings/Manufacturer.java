package com.talbemex.dms.imported.camerasettings;

/**
 * Rule filter on the device manufacturer (Build.MANUFACTURER).
 */
public class Manufacturer extends MatchBase {
}
