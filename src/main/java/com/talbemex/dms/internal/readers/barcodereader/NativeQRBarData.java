/*
 * Parses one JSON result string from the native barcode reader into lists of barcode locations,
 * decoded barcodes and timing records, plus a frame number. parseJson passes each array element to
 * BarcodeLocation.parseJson, QRBarResult.parseJson or PerfData.parseJson and keeps only the
 * entries that parse. Callers check foundBarcode or foundLocation, then read the first entry of
 * each list through getBarcodeData and getLocation; later entries are kept but those getters never
 * return them.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeQRBarData
{
    static private final String TAG_Locations = "locations";
    static private final String TAG_Barcodes = "barcodes";
    static private final String TAG_Frame = "frame";
    static private final String TAG_Perfdata = "perfdata";

    static private final String TAG_Operation = "operation";
    static private final String TAG_Time = "time";
    static private final String TAG_Success = "success";

    /**
     * Inner class, so it is created through an outer instance as parseJson does; "success" arrives
     * as an integer where any nonzero value means true, and a missing or non-integer key makes
     * parseJson return false with the fields partly set.
     */
    public class PerfData
    {
        public int mOperation;
        public int mTime;
        public boolean mSuccess;

        public boolean parseJson (JSONObject json)
        {
            boolean result = true;

            try
            {
                mOperation = json.getInt(TAG_Operation);
                mTime = json.getInt(TAG_Time);
                final int success = json.getInt(TAG_Success);
                mSuccess = success != 0;
            } catch (JSONException e)
            {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

    }

    private List<QRBarResult> mBarcodes = new ArrayList<>();
    private List<BarcodeLocation> mLocations = new ArrayList<> ();
    private int mFrame;
    private List<PerfData> mPerfData = new ArrayList<>();

    public NativeQRBarData ()
    {
    }

    public QRBarResult getBarcodeData ()
    {
        if (!foundBarcode())
            return null;

        return mBarcodes.get(0);
    }

    public BarcodeLocation getLocation ()
    {
        if (!foundLocation())
            return null;
        return mLocations.get (0);
    }

    /**
     * Needs "locations", "barcodes", "perfdata" and "frame" all present: a missing key, or an
     * array element that is not an object, throws JSONException and makes it return false. Entries
     * added before the failure stay, so a string lacking only "frame" still fills all three lists
     * but returns false with the frame unchanged. Calling it again on the same instance appends to
     * the earlier entries.
     */
    public boolean parseJson (String jsonString)
    {
        boolean result = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            final JSONArray locationsJson = json.getJSONArray(TAG_Locations);
            final JSONArray barcodesJson = json.getJSONArray(TAG_Barcodes);
            final JSONArray perfdataJson = json.getJSONArray(TAG_Perfdata);

            if (locationsJson != null)
            {
                for (int i=0; i<locationsJson.length(); i++)
                {
                    BarcodeLocation entry = BarcodeLocation.parseJson(locationsJson.getJSONObject(i));
                    if (entry != null)
                        mLocations.add(entry);
                }
            }

            if (barcodesJson != null)
            {
                for (int i=0; i<barcodesJson.length(); i++)
                {
                    QRBarResult entry = QRBarResult.parseJson (barcodesJson.getJSONObject(i));
                    if (entry != null)
                        mBarcodes.add(entry);
                }
            }
            if (perfdataJson != null)
            {
                for (int i=0; i<perfdataJson.length(); i++)
                {
                    PerfData perfData = new PerfData();
                    if (perfData.parseJson (perfdataJson.getJSONObject(i)))
                        mPerfData.add (perfData);
                }
            }
            mFrame = json.getInt(TAG_Frame);
            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ignores the parse result; a failed parse leaves the lists empty or partly filled, which
     * foundBarcode and foundLocation reveal.
     */
    public NativeQRBarData(String jsonString)
    {
        parseJson (jsonString);
    }

    public boolean foundBarcode()
    {
        return mBarcodes.size() != 0;
    }

    public boolean foundLocation()
    {
        return mLocations.size() != 0;
    }

    public int getFrameNumber()
    {
        return mFrame;
    }

    public List<PerfData> getPerfData()
    {
        return mPerfData;
    }
}
