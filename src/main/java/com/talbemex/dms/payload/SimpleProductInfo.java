package com.talbemex.dms.payload;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SimpleProductInfo object is the result of parsing an RTB payload which contains the data values related to a Simple
 * Product ID.
 *
 * If the read result does not contain a valid payload and thus no Simple Product ID, a @SimpleProductInfo object
 * isn't created. Otherwise, the fields (GTIN-14, UPC-E, extra data type and extra data) can be accessed through
 * the methods.
 */
public class SimpleProductInfo {

  private String description = null;
  private String mGtin14;
  private String mUpcE;
  private String mExtraDataType;
  private String mExtraData;

  private SimpleProductInfo(String gtin14, String upcE, String extraDataType, String extraData) {
    mGtin14 = gtin14;
    mUpcE = upcE;
    mExtraDataType = extraDataType;
    mExtraData = extraData;
    description = describe();
  }

  static final String TAG = "com.talbemex.dms.payload.SimpleProductInfo";

  /**
   * Create the object based on the raw data in the payload.
   *
   * A payload has a version, a payload & a grid value, which can be accessed by their appropriate methods but
   * sometimes it can be easier to work with those 3 as a small formatted string. That is the purpose behind this
   * method.
   *
   * @param payloadString A raw payload obtained by calling 'getPayloadString' on a 'Payload' object.
   * @return A new SimpleProductInfo object if the string supplied contained a valid Simple Product ID otherwise null.
   */
  public static SimpleProductInfo getSimpleProductInfo(@NonNull String payloadString) {
    CpmBase cpmBase = new CpmBase(payloadString);
    // Only Image Simple Product ID version 9 is supported.
    if (!cpmBase.isImage() || !cpmBase.getProtocol().contains("KE") || !cpmBase.getVersion().contains("v9")) {
      return null;
    }

    // Add a period (.) between the version ("v9") and the payload value.
    final String rawPayload = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
    // A null from the native parser means no Simple Product ID was found, and the result is null.
    String json = simpleProductHelper(rawPayload);
    SimpleProductInfo simpleProductInfo = null;
    if (json != null) {
      simpleProductInfo = parseJson(json);
    }
    return simpleProductInfo;
  }

  /**
   * Parse a string formatted in JSON containing the required values.
   *
   * @param json A string containing the JSON data to parse.
   * @return A constructed SimpleProductInfo object, or null if the JSON is invalid.
   */
  private static SimpleProductInfo parseJson(String json) {
    SimpleProductInfo productInfo = null;
    try {
      // All four keys must be present. A missing key or malformed text throws JSONException, which
      // is caught so the method yields null.
      JSONObject object = new JSONObject(json);

      // An empty gtin14 or upce becomes null, so callers test these two for null. extraDataType
      // and extraData keep empty strings as they are.
      String gtin14 = makeNullIfEmpty(object.getString("gtin14"));
      String upce = makeNullIfEmpty(object.getString("upce"));
      String extraDataType = object.getString("extraDataType");
      String extraData = object.getString("extraData");

      productInfo = new SimpleProductInfo(gtin14, upce, extraDataType, extraData);
    } catch (JSONException e) {
      Log.d(TAG, "Invalid json format: " + json);
    }
    return productInfo;
  }

  private String describe() {
    return String.format("SimpleProductInfo( gtin14:%s upce:%s extraDataType:%s extraData:%s)", mGtin14, mUpcE, mExtraDataType, mExtraData);
  }

  /**
   * Null and "" are treated alike; any other string, including whitespace, is returned unchanged.
   */
  private static String makeNullIfEmpty(String val) {
    return val == null || val.length() == 0 ? null : val;
  }

  // Native library call into the simple product parser.
  private static native String simpleProductHelper(String rawPayload);

  static {
    // Loaded at class initialisation so simpleProductHelper is bound before its first use.
    System.loadLibrary("Utils");
  }

  public String getExtraData() {
    return mExtraData;
  }

  public String getExtraDataType() {
    return mExtraDataType;
  }

  public String getGtin14() {
    return mGtin14;
  }

  public String getUpcE() {
    return mUpcE;
  }

}
