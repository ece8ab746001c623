/*
 * Stores the reader name passed to its constructor in a final field, and holds nothing else.
 */
package com.talbemex.dms.internal.utility;

/**
 * Frame rate timer of a native reader, named after it.
 */
public class FrameRateCalc {
    private final String mReaderName;

    public FrameRateCalc(String readerName) {
        mReaderName = readerName;
    }
}
