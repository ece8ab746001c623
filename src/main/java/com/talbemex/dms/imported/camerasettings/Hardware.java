package com.talbemex.dms.imported.camerasettings;

/**
 * Rule filter on the device hardware (Build.HARDWARE).
 */
public class Hardware extends MatchBase {
}
