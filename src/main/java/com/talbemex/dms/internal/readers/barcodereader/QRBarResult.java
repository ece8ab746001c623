/*
 * Holds one decoded barcode: its text, its symbology and the name of the decoder that produced it.
 * parseJson reads "code" as a hex string of UTF-8 bytes, decodes it with unHex, and maps the
 * integer "type" bit mask to the first matching image symbology.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.readers.BaseReader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QRBarResult
{
    static private final String TAG_Decoder = "decoder";
    static private final String TAG_Type = "type";
    static private final String TAG_Code = "code";

    private String mCode;
    private BaseReader.Symbology mFormat;
    private String mReader;

    /**
     * Leaves the reader name null; only the three-argument form, which parseJson uses, sets it.
     */
    public QRBarResult(int type, String code)
    {
        mCode = code;
        mFormat = toBarcodeFormat(type);
    }

    public QRBarResult(int type, String code, String reader)
    {
        mCode = code;
        mFormat = toBarcodeFormat(type);
        mReader = reader;
    }

    /**
     * All three keys are required; any missing or mistyped one gives null.
     */
    static public QRBarResult parseJson (JSONObject json)
    {
        QRBarResult result;
        try {
            final String code = unHex(json.getString(TAG_Code));
            final String decoder = json.getString(TAG_Decoder);
            final int type = json.getInt(TAG_Type);
            result = new QRBarResult(type, code, decoder);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    private BaseReader.Symbology toBarcodeFormat (int format)
    {
        // Undefined is kept when no image symbology's bit is in the mask, including a mask of 0.
        BaseReader.Symbology barcodeFormat = BaseReader.UndefinedSymbology.Undefined;
        for (BaseReader.ImageSymbology type : BaseReader.ImageSymbology.values()) {
            // first image symbology whose bit is set in the mask
            if (type.withinMask(format)) {
                barcodeFormat = type;
                break;
            }
        }
        return barcodeFormat;
    }

    public BaseReader.Symbology getBarcodeSymbology()
    {
        return mFormat;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getReader()
    {
        return mReader;
    }

    /**
     * Each pair of hex digits becomes one byte, so "4142" gives bytes 0x41 0x42 and the text "AB".
     * An odd-length string throws StringIndexOutOfBoundsException on the last pair, which
     * parseJson does not catch.
     */
    static private String unHex(String arg) {
        int srcLen = arg.length();
        byte[] dstArray = new byte[srcLen/2];
        for(int i = 0; i < srcLen; i += 2){ //loop through the string.
            dstArray[i/2] = (byte)((Character.digit(arg.charAt(i), 16)<<4) + Character.digit(arg.charAt(i+1), 16));
        }

        String result = "";
        try {
            result = new String(dstArray, "UTF-8");     // This should preserve the UTF8 we got.
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
