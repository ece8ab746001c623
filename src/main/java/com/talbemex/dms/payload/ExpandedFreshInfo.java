/*
 * Turns a payload string into an ExpandedFreshInfo. CpmBase first checks that the payload is an
 * image whose protocol contains "KE" and whose version contains "v9". Version and value are then
 * joined with a dot and handed to a native helper from the "Utils" library. The JSON that helper
 * returns is parsed into seven string fields plus a description built once at construction. A
 * payload that fails the checks, a null result from the helper or malformed JSON all give null
 * instead of throwing.
 */
package com.talbemex.dms.payload;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandedFreshInfo {
    static final String TAG = ExpandedFreshInfo.class.getName();
    private String mDataBar;
    private String mPrice;
    private String mGtin14;
    private String mWeightLb;
    private String mWeightKg;
    private String mItemCount;
    private String mSellByDate;
    private String mDescription = null;

    private ExpandedFreshInfo(String price, String gtin14, String weightLb, String weightKg, String itemCount, String sellByDate, String databar) {
        mPrice = price;
        mGtin14 = gtin14;
        mWeightLb = weightLb;
        mWeightKg = weightKg;
        mItemCount = itemCount;
        mSellByDate = sellByDate;
        mDataBar = databar;
        // describe() reads the fields, so it must run after every assignment above. Since the
        // fields are never reassigned, the stored description stays in step with the getters.
        mDescription = describe();
    }

    /**
     * Returns a ExpandedFreshInfo instance if the string is a KE v9 image payload.
     * Null is returned otherwise.
     * @param payloadString a string containing a representation of the payload.
     * @return ExpandedFreshInfo which may be null if the json returned is invalid.
    */
    public static ExpandedFreshInfo getExpandedFreshInfo(@NonNull String payloadString) {
        ExpandedFreshInfo freshinfo = null;
        String rawPayload = null;
        CpmBase cpm = new CpmBase(payloadString);
        // All three checks are substring tests, so a version such as "v91" also passes the "v9"
        // test.
        if (cpm.isImage() && cpm.getProtocol().contains("KE") &&
                cpm.getVersion().contains("v9")) {
            // Rebuilds the form the native helper receives: version "v9" and value "ABC" become
            // "v9.ABC".
            rawPayload = String.format("%s.%s", cpm.getVersion(), cpm.getValue());

            String json = expandedFreshHelper(rawPayload);
            // A null from the native helper skips parsing, so the method returns null.
            if (json != null) {
                freshinfo = parseJson(json);
            }
        }
        return freshinfo;
    }

    private static ExpandedFreshInfo parseJson( String jsonString ) {
        ExpandedFreshInfo freshinfo = null;

        try {
            JSONObject json = new JSONObject( jsonString );
            // getString throws JSONException when a key is absent. A single missing key among the
            // seven therefore discards the whole record, and parseJson returns null after logging.
            String price = json.getString("price");
            String gtin14 = json.getString("gtin14Value");
            String weightLb = json.getString("weightLb");
            String weightKg = json.getString("weightKg");
            String itemCount = json.getString("count");
            String sellByDate = json.getString("sellbyData");
            String databar = json.getString("databar");
            freshinfo = new ExpandedFreshInfo(price, gtin14, weightLb, weightKg, itemCount, sellByDate, databar);
        }  catch (JSONException e) {
            Log.d(TAG, "Invalid json format: " + jsonString);
        }
        return freshinfo;
    }


    /**
     * Getter for mDataBar
     */
    public String getDataBar() {
        return mDataBar;
    }


    /**
     * Getter for mDescription
     */
    public String getDescription() {
        return mDescription;
    }


    /**
     * Getter for mGtin14
     */
    public String getGtin14() {
        return mGtin14;
    }


    /**
     * Getter for mItemCount
     */
    public String getItemCount() {
        return mItemCount;
    }


    /**
     * Getter for mPrice
     */
    @Nullable
    public String getPrice() {
        return mPrice;
    }


    /**
     * Getter for mSellByDate
     */
    public String getSellByDate() {
        return mSellByDate;
    }


    /**
     * Getter for mWeightKg
     */
    public String getWeightKg() {
        return mWeightKg;
    }


    /**
     * Getter for mWeightLb
     */
    public String getWeightLb() {
        return mWeightLb;
    }

    private String describe() {
        return String.format("ExpandedFreshInfo( Gtin14:%s price:%s weightLb:%s weightKg:%s itemCount:%s sellByDate:%s databar:%s)",
                mGtin14,
                mPrice,
                mWeightLb,
                mWeightKg,
                mItemCount,
                mSellByDate,
                mDataBar);
    }

    /**
     * Implemented in the "Utils" native library. The result is JSON text, or null when the helper
     * produces nothing.
     */
    private static native String expandedFreshHelper(String value);

    static {
        // Runs when the class is initialized, so the library is loaded before expandedFreshHelper
        // can be called.
        System.loadLibrary("Utils");
    }

}
