package com.talbemex.dms.internal.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each index returned by addLogger addresses the same slot in both parallel lists. Entries are
 * only appended and never removed, so every issued index stays valid. The methods are synchronized,
 * so a reader may register while the scheduler thread lists the set.
 */
public class LoggingSet {
    private List<Float> mTimes  = new ArrayList<>();
    private List<String> mLabels = new ArrayList<>();

    public synchronized int addLogger(String name) {
        int index = mLabels.size();
        mLabels.add(index, name);
        mTimes.add(index, 0.0f);
        return index;
    }

    /**
     * An index not issued by addLogger throws IndexOutOfBoundsException.
     */
    public synchronized void addToValue(int index, float value) {
        float oldValue  = mTimes.get(index);
        mTimes.set(index, oldValue+value);
    }

    public synchronized String listNames() {
        StringBuilder names = new StringBuilder();
        for (String s : mLabels) {
            if (names.length() != 0) {
                names.append(",");
            }
            names.append(s);
        }
        return names.toString();
    }

    public synchronized String listValues() {
        StringBuilder values = new StringBuilder();
        for (Float f : mTimes) {
            if (values.length() != 0) {
                values.append(",");
            }
            // Locale.US keeps the decimal point a period, so no value contains the comma
            // separator. 3.14159 prints as "3.14".
            values.append(String.format(Locale.US, "%.2f", f));

        }
        return values.toString();
    }

    public synchronized void clearValue(int index)
    {
        mTimes.set(index, 0.0f);
    }

    public synchronized float getValue(int index)
    {
        return mTimes.get(index);
    }

    public synchronized void setValue(int index, float value)
    {
        mTimes.set(index, value);
    }
}
