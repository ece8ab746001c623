package com.eldazo.scanm.common.util;

/**
 * Fixed settings of the ScanM library and the enums its callers switch on.
 */
public final class Credentials {

    /** When true, each delivered dot result is handed to ScanLogWrite. */
    public static boolean IS_LOG_COLLECT = false;

    /** "Y" starts the scan screen with the torch on. */
    public static String isFlashStartOn = "N";

    /** What the camera reads: dots only, a dot or a QR code, or a dot paired with a QR code. */
    public enum READER_TYPE { DotOnly, DotOrQR, DotAndQR }

    /** The action taken for a dot on the block list. */
    public enum BLOCK_TYPE { SKIP, UNKNOWN, WARN, NOACTION }
}
