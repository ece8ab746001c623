package com.talbemex.dms.payload;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information found in DataBar barcodes.
 */
public class DataBarInfo {

  static final String TAG = DataBarInfo.class.getName();

  static {
    // Runs once at class initialization, so databarHelper is bound before any call can reach it.
    System.loadLibrary("Utils");
  }

  private String AI = null;
  private String Description = null;
  private String Value = null;

  private DataBarInfo(String ai, String description, String value) {
    AI = ai;
    Description = description;
    Value = value;
  }

  /**
   * An empty list gives "" rather than an empty "DataBarInfo ( )" wrapper. A null list throws
   * NullPointerException.
   */
  private static String describe(List<DataBarInfo> list) {
    StringBuilder description = new StringBuilder();
    if (list.size() > 0) {
      description.append("DataBarInfo ( ");
      Iterator<DataBarInfo> it = list.iterator();
      while(it.hasNext()) {
        DataBarInfo info = it.next();
        description.append(String.format("(AI: %s Value: %s Description: %s) ", info.AI, info.Value, info.Description));
      }
      description.append(" )");
    }
    return description.toString();
  }


  /**
   * <p>Provides information included in DataBar type barcodes.
   *
   * @param  rawCpmPayloadString  A string containing a representation of a CPM/SPM payload.
   *
   * @return  A list of <code>DataBarInfo</code> objects representing one or more data elements.
   *          <code>null</code> if input is invalid or another type of barcode.
   */
  public static List<DataBarInfo> getDataBarInfo(@NonNull String rawCpmPayloadString) {
    List<DataBarInfo> dataBars = null;
    RawPayload cpm = new RawPayload(rawCpmPayloadString);
    // Payloads whose protocol lacks "DATABAR" return null without calling the native helper.
    if (cpm.getProtocol().contains("DATABAR")) {
      String json = databarHelper(cpm.getBaseValue());
      // A null result from the native helper leaves the result null.
      if (json != null) {
        dataBars = parseJson(json);
      }
    }
    return dataBars;
  }

  /**
   * Getter for field AI
   */
  public String getAI() {
    return AI;
  }

  /**
   * Getter for field Description
   */
  public String getAIDescription() {
    return Description;
  }

  /**
   * Getter for field Value
   */
  public String getValue() {
    return Value;
  }

  /**
   * Get a string describing the AI, value and description of each databar element.
   *
   * @param dataBars A list of <code>DataBarInfo</code> usually returned from {@link #getDataBarInfo(String)}.
   *
   * @return A string containing a block of text representing all data bar elements.
   */
  public static String getDescriptions(List<DataBarInfo> dataBars) {
    return describe(dataBars);
  }

  /**
   * Get a string showing the AI and values from the contained databar elements.
   *
   * @param dataBars A list of <code>DataBarInfo</code> usually returned from {@link #getDataBarInfo(String)}.
   *
   * @return A string containing a block of text representing all data bar elements.  It will be a
   * combination of elements like (AI)value(AI)value
   */
  public static String getFormatted(List<DataBarInfo> dataBars) {
    StringBuilder formatted = new StringBuilder();
    // A null list throws NullPointerException and an empty list gives "". An element with AI "01"
    // and value "123" appends "(01)123".
    if (dataBars.size() > 0) {
      Iterator<DataBarInfo> it = dataBars.iterator();
      while(it.hasNext()) {
        DataBarInfo info = it.next();
        formatted.append(String.format("(%s)%s", info.AI, info.Value));
      }
    }
    return formatted.toString();
  }

  /**
   * Returns null for malformed JSON, a missing "AI_List" or an empty array. The list exists before
   * the loop, so an entry missing a key stops parsing there and returns only the entries read
   * before it.
   */
  private static List<DataBarInfo> parseJson( String jsonString ) {
    List<DataBarInfo> dataBarList = null;
    try {
      JSONObject json = new JSONObject( jsonString );
      JSONArray items = json.getJSONArray("AI_List");
      if (items.length() > 0) {
        dataBarList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
          JSONObject entry = items.getJSONObject(i);
          String ai = entry.getString("AI");
          String desc = entry.getString("Description");
          String value = entry.getString("Value");
          DataBarInfo item = new DataBarInfo(ai, desc, value);
          dataBarList.add(item);
        }
      }
    } catch (JSONException e) {
      Log.d(TAG, "Invalid json format: " + jsonString);
    }
    return dataBarList;
  }

  private static native String databarHelper(String innerCpm);

}
