/*
 * Splits a path once into five fixed fields; every getter and check reads those fields, and
 * getObscuredCpmPath rejoins them. getBarcodeCpmPath builds the reverse, a path whose protocol
 * getSymbology compares against each image symbology's name.
 */
package com.talbemex.dms.imported;

import androidx.annotation.Nullable;

import com.talbemex.dms.readers.BaseReader;

/**
 * Parser of a payload path (CPM path): five dot-separated fields
 * {@code grid.protocol.type.version.value}, e.g. {@code GC41.KE.WOM1.v5.0001DDCB}. The type field
 * tells image watermarks (WOM1), audio watermarks (AUD1) and barcodes (BAR1) apart. A barcode's
 * protocol is its symbology name upper-cased without spaces (QRCODE, EAN13, DATABAR, ...) and its
 * value is the barcode text, which may itself hold dots: the value is everything after the fourth
 * dot. Any string is accepted; missing fields are empty.
 */
public class CpmBase {
    private static final String Type_Image = "WOM1";
    private static final String Type_Audio = "AUD1";
    private static final String Type_Barcode = "BAR1";
    private static final String Barcode_Grid = "BC";
    private static final String Barcode_Version = "v1";
    private static final char Obscured_Char = '*';

    /**
     * Always five non-null entries, filled by the constructor.
     */
    private final String[] mFields = new String[5];

    public CpmBase(@Nullable String cpmPath) {
        // The limit 5 keeps later dots in the value: "BC.EAN13.BAR1.v1.a.b" gives value "a.b". A
        // null path acts like one with no fields.
        String[] fields = cpmPath == null ? new String[0] : cpmPath.split("\\.", mFields.length);
        for (int i = 0; i < mFields.length; i++) {
            mFields[i] = i < fields.length ? fields[i] : "";
        }
    }

    /**
     * The payload path of a barcode of the given symbology holding the given text.
     */
    public static String getBarcodeCpmPath(BaseReader.Symbology symbology, String code) {
        // Grid and version are fixed; e.g. a symbology named "Data Bar" with code 123 gives
        // BC.DATABAR.BAR1.v1.123.
        return join(Barcode_Grid, getProtocolName(symbology), Type_Barcode, Barcode_Version, code);
    }

    private static String getProtocolName(BaseReader.Symbology symbology) {
        // Locale.ROOT keeps the upper-casing independent of the device locale, so the same name
        // always gives the same protocol.
        return symbology.getName().replace(" ", "").toUpperCase(java.util.Locale.ROOT);
    }

    private static String join(String... fields) {
        return String.join(".", fields);
    }

    /**
     * The symbology the path was read with; Undefined for a path of no known type.
     */
    public BaseReader.Symbology getSymbology() {
        switch (getTypeString()) {
            case Type_Image:
                return BaseReader.ImageSymbology.Image_Talbemex;
            case Type_Audio:
                return BaseReader.AudioSymbology.Audio_Talbemex;
            case Type_Barcode:
                // Only image symbologies are searched, in declaration order, and the first whose
                // protocol name equals this path's protocol wins; grid and version are not
                // checked.
                for (BaseReader.ImageSymbology symbology : BaseReader.ImageSymbology.values()) {
                    if (getProtocolName(symbology).equals(getProtocol())) {
                        return symbology;
                    }
                }
                break;
            default:
                break;
        }
        return BaseReader.UndefinedSymbology.Undefined;
    }

    public boolean isImage() {
        return Type_Image.equals(getTypeString());
    }

    public String getGrid() {
        return mFields[0];
    }

    public String getProtocol() {
        return mFields[1];
    }

    public String getTypeString() {
        return mFields[2];
    }

    public String getVersion() {
        return mFields[3];
    }

    public String getValue() {
        return mFields[4];
    }

    /**
     * The path carries no sub type, so it is always undefined (-1).
     */
    public int getSubType() {
        return -1;
    }

    /**
     * The value if the path has that version (e.g. 5 for "v5") and sub type, else null.
     */
    @Nullable
    public String getValueForVersionAndSubtype(int version, int subType) {
        // Since getSubType is -1, only subType -1 can match; e.g. version 5 and subType -1 on a v5
        // path return the value.
        return (("v" + version).equals(getVersion()) && subType == getSubType()) ? getValue() : null;
    }

    /**
     * True when the value is hidden (every character replaced by '*').
     */
    public boolean isObscured() {
        // Removing every '*' must leave nothing: "***" is obscured, "*a*" is not, and an empty
        // value never is.
        return !getValue().isEmpty() && getValue().replace(String.valueOf(Obscured_Char), "").isEmpty();
    }

    /**
     * The same path with its value hidden when obscure is true, else unchanged.
     */
    public String getObscuredCpmPath(boolean obscure) {
        String value = getValue();
        if (obscure) {
            // replaceAll takes a regex, and "." matches each character other than line
            // terminators, so the length is kept: 0001DDCB becomes ********.
            value = value.replaceAll(".", String.valueOf(Obscured_Char));
        }
        // Always rejoins five fields, so a path given fewer gains empty ones separated by dots.
        return join(getGrid(), getProtocol(), getTypeString(), getVersion(), value);
    }
}
