/*
 * Holds the four corner points of one detected barcode, read from a JSON object whose "points"
 * array holds [x, y] pairs. parseJson takes the first four pairs and hands them to the
 * constructor, which stores them in the order TopLeft, TopRight, BottomRight, BottomLeft so that
 * getPointIndex maps a Quadrant straight to a list index. getPoint and getPointWithOffset read by
 * quadrant, while getPoints returns the very list this object uses, so moving those points changes
 * this location.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLocation
{
    static private final String TAG_Points = "points";

     public enum Quadrant
    {
        TopLeft,
        TopRight,
        BottomRight,
        BottomLeft
    }

    /**
     * Holds exactly four entries after construction, indexed 0 to 3 in quadrant order.
     */
    private List<Point> mPoints = new ArrayList<> ();

    BarcodeLocation(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        mPoints.add(new Point(x1, y1));
        mPoints.add(new Point(x2, y2));
        // the last two corners are stored in swapped order
        mPoints.add(new Point(x4, y4));
        mPoints.add(new Point(x3, y3));
    }

    /**
     * Returns null instead of throwing when "points" is missing, has fewer than four entries, or
     * an entry lacks two integers; pairs after the fourth are ignored. Because of the swap in the
     * constructor, getPoint(BottomRight) yields the fourth JSON pair.
     */
    static public BarcodeLocation parseJson(JSONObject json)
    {
        BarcodeLocation result = null;
        try
        {
            int[] rawPoints = new int[8];
            JSONArray pointsJson = json.getJSONArray(TAG_Points);
            for (int i = 0; i < 4; i++)
            {
                final JSONArray pointJson = pointsJson.getJSONArray(i);
                rawPoints[i*2 + 0] = pointJson.getInt(0);
                rawPoints[i*2 + 1] = pointJson.getInt(1);
            }
            result = new BarcodeLocation(rawPoints[0], rawPoints[1], rawPoints[2], rawPoints[3], rawPoints[4], rawPoints[5], rawPoints[6],
                    rawPoints[7]);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;

    }

    @SuppressWarnings("SameParameterValue")
    public Point getPointWithOffset (Quadrant targetQuadrant, int offset)
    {
        int index = getPointIndex (targetQuadrant);
        // Steps clockwise through the quadrants, wrapping at four: BottomRight (2) with offset 3
        // gives 5 % 4 = 1, the TopRight point.
        final int newIndex = (index+offset) % 4;
        return mPoints.get(newIndex);
    }

    private int getPointIndex (Quadrant targetQuadrant)
    {
        int result;

        switch (targetQuadrant)
        {
            case TopLeft:
                result = 0;
                break;

            case TopRight:
                result = 1;
                break;

            case BottomRight:
                result = 2;
                break;

            default:
            case BottomLeft:
                result = 3;
                break;
        }

        return result;
    }

    public Point getPoint (Quadrant targetQuadrant)
    {
        return mPoints.get(getPointIndex(targetQuadrant));
    }

    public List<Point> getPoints()
    {
        return mPoints;
    }
}
