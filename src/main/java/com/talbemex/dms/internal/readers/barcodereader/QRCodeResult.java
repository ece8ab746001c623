/*
 * Wraps a decoded code string in a QRCodeResolver and keeps the raw text so containsMultiByte can
 * report whether any character needs more than one UTF-8 byte.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.utils.QRCodeResolver;

import java.io.UnsupportedEncodingException;

public class QRCodeResult extends QRCodeResolver
{
    protected String mCode;

    public QRCodeResult (String code)
    {
        super (code);
        mCode = code;
    }

    /**
     * Returns true when the char encodes to exactly one UTF-8 byte. A surrogate, half of a
     * four-byte character, returns false.
     */
    private boolean isSingleByte(char arg) throws UnsupportedEncodingException
    {
        String character = Character.toString(arg);
        byte[] bytes = character.getBytes("UTF-8");
        return (bytes.length == 1 && !Character.isSurrogate(arg));
    }

    /**
     * Stops at the first such char: "aé" returns true at "é", which takes two bytes; an empty code
     * returns false, as does a failed encoding lookup.
     */
    public boolean containsMultiByte()
    {
        for (char character : mCode.toCharArray())
        {
            try
            {
                if (!isSingleByte(character))
                    return true;

            } catch (UnsupportedEncodingException e)
            {
                return false;
            }

        }
        return false;
    }

    public String getCode()
    {
        return mCode;
    }
}
