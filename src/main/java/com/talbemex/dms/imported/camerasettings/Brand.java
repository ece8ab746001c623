package com.talbemex.dms.imported.camerasettings;

/**
 * Rule filter on the device brand (Build.BRAND).
 */
public class Brand extends MatchBase {
}
