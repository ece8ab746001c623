/*
 * Turns a database cursor into a list of ResultMap rows, one per row.
 */
package com.eldazo.scanm.common.util;

import android.database.Cursor;

import com.eldazo.scanm.domain.ResultMap;

import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

    /**
     * One ResultMap per row, from the first row on. Columns go in through ResultMap.put, so
     * DOT_SEQ is read back as dotSeq; every value is the column's text (null stays null).
     */
    public static List<ResultMap> cursor2ListResultMap(Cursor cursor) {
        List<ResultMap> list = new ArrayList<>();
        // An empty cursor gives an empty list. The cursor is left after its last row and is not
        // closed here.
        if (cursor.moveToFirst()) {
            do {
                ResultMap row = new ResultMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(row);
            } while (cursor.moveToNext());
        }
        return list;
    }
}
