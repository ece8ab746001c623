/*
 * Provides static helpers to pad or truncate numeric strings, to test for blank fields, and to
 * read a whole stream as UTF-8 text.
 */
package com.talbemex.dms.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Left-pads with zeros or keeps only the last len characters: ("42", 5) gives "00042" and
     * ("12345", 3) gives "345".
     */
    static public String padToLength(String s, int len) {
        int padlen = len - s.length();
        StringBuilder strb;

        if( padlen > 0 ) {
            strb = new StringBuilder(s);
            for(int i = 0; i < padlen; i++)
                strb.insert(0, "0");
            return strb.toString(); // result is padded string
        }
        else if(padlen < 0)
            return s.substring(-padlen);    // result is truncated string
        return s;   // result is input string
    }

    /**
     * The literal text "null" counts as empty, just like a null reference or a zero-length string.
     */
    static public boolean isFieldEmpty(String field) {
        if(field == null || field.equals("null") ) {
            return true;
        }
        if(field.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    static public String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8192-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
