/*
 * Formats the current time as text with Locale.US, so digits and month names don't follow the
 * device's language.
 */
package com.eldazo.scanm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** Now, in the given SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss". */
    public static String getCurrentDateTime(String pattern) {
        // A new formatter is made on every call, so calls from several threads never share one.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentDateTime() {
        return getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
    }
}
