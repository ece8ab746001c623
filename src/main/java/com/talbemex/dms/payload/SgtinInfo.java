package com.talbemex.dms.payload;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SgtinInfo object is the result of parsing an RTB payload which contains a Serialized Global Trade Item Number (SGTIN) and the
 * components which make up that number.  Access to the SGTIN is available via the getSgtin() method, and access to the
 * components via the getter methods. If no valid SGTIN is present, a @SgtinInfo object isn't
 * created.
 */
public class SgtinInfo {

  private String gtin14 = null;
  private String sgtin = null;
  private String indicatorDigit = null;
  private String companyPrefix = null;
  private String itemReference = null;
  private String serialNumber = null;
  private String filterValue = null;
  private String description = null;

  private SgtinInfo(String gtin14, String sgtin, String indicatorDigit, String companyPrefix,
                    String itemReference, String serialNumber, String filterValue) {
    this.gtin14 = gtin14;
    this.sgtin = sgtin;
    this.indicatorDigit = indicatorDigit;
    this.companyPrefix = companyPrefix;
    this.itemReference = itemReference;
    this.serialNumber = serialNumber;
    this.filterValue = filterValue;
    // The description is built once, after every field is set, and getDescription returns this
    // same string later.
    this.description = describe();
  }

  static final String TAG = "com.talbemex.dms.payload.SgtinInfo";

  /**
   * Create the object based on the raw data in the payload.
   * A payload has a version, a payload & a grid value, which can be accessed by their appropriate methods but sometimes
   * it can be easier to work with those 3 as a small formatted string. That is the purpose behind this method.
   *
   * @param payloadString A raw payload obtained by calling 'getPayloadString' on a 'Payload' object.
   * @return A new SgtinInfo object if the string supplied contained a valid Serialized Global Trade Item Number otherwise null.
   */
  public static SgtinInfo getSgtinInfo(@NonNull String payloadString) {
    // Each call parses the string afresh; nothing is kept between calls.
    CpmBase cpmBase = new CpmBase(payloadString);
    // Only Image SGTIN version 9 is supported.
    if (!cpmBase.isImage() || !cpmBase.getProtocol().contains("KE") || !cpmBase.getVersion().contains("v9")) {
      // All three checks must pass. Protocol and version are matched with contains, so any
      // protocol holding "KE" and any version holding "v9" get through to the native parser.
      return null;
    }

    // Add a period (.) between the version ("v9") and the payload value.
    final String rawPayload = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
    // For version "v9" and value <value>, the helper receives "v9.<value>". A null return means no
    // SGTIN was found, and the result is then null without logging.
    String json = sgtinHelper(rawPayload);
    SgtinInfo sgtinInfo = null;
    if (json != null) {
      sgtinInfo = parseJson(json);
    }
    return sgtinInfo;
  }

  /**
   * Parse a string formatted in JSON containing the required values to produce an SGTIN structure.
   *
   * @param json A string containing the JSON data to parse.
   * @return A constructed SgtinInfo object, or null if the JSON is invalid.
   */
  private static SgtinInfo parseJson(String json) {
    SgtinInfo sgtinInfo = null;
    try {
      // All seven keys are required. A missing key or text that isn't a JSON object throws
      // JSONException, which is caught here so the method returns null.
      JSONObject object = new JSONObject(json);
      String gtin14 = object.getString("gtin14");
      String sgtin = object.getString("sgtin");
      String indicatorDigit = object.getString("indicatorDigit");
      String companyPrefix = object.getString("companyPrefix");
      String itemReference = object.getString("itemReference");
      String serialNumber = object.getString("serialNumber");
      String filterValue = object.getString("filterValue");
      sgtinInfo = new SgtinInfo(gtin14, sgtin, indicatorDigit, companyPrefix, itemReference, serialNumber, filterValue);
    } catch (JSONException e) {
      Log.d(TAG, "Invalid json format: " + json);
    }
    return sgtinInfo;
  }

  /**
   * Obtain the filter value.
   *
   * @return The filter value, or 0 if none is present.
   */
  public long getFilterValue() {
    // A null or empty filter value reads as 0. Any other text must be a decimal number that fits a
    // long, or parseLong throws NumberFormatException.
    return (this.filterValue == null || this.filterValue.isEmpty()) ? 0 : Long.parseLong(this.filterValue);
  }

  public String getFilterValueAsString() {
    return (this.filterValue == null || this.filterValue.isEmpty()) ? "0" : this.filterValue;
  }

  private String describe() {
    return String.format("DMSgtinInfo( gtin14:%s sgtin:%s companyPrefix:%s indicatorDigit:%s itemReference:%s serialNumber:%s filterValue:%s)", gtin14, sgtin, companyPrefix, indicatorDigit, itemReference, serialNumber, filterValue);
  }

  // Native library call into the SGTIN parser.
  private static native String sgtinHelper(String rawPayload);

  static {
    // Runs once at class initialisation, before sgtinHelper can be called; if the library can't be
    // loaded, the class fails to initialise.
    System.loadLibrary("Utils");
  }

  public String getCompanyPrefix() {
    return companyPrefix;
  }

  public String getDescription() {
    return description;
  }

  public String getGtin14() {
    return gtin14;
  }

  public String getIndicatorDigit() {
    return indicatorDigit;
  }

  public String getItemReference() {
    return itemReference;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getSgtin() {
    return sgtin;
  }

}
