package com.talbemex.dms.internal;

public class StringUtils {

    /**
     * Left-pads with '0' or keeps the last len characters, e.g. ("42",5) gives "00042",
     * ("12345",3) gives "345".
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

    static public boolean isFieldEmpty(String field) {
        if(field == null || field.equals("null") ) {
            return true;
        }
        if(field.length() == 0) {
            return true;
        }
        return false;
    }
}
