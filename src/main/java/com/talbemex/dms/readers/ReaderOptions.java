/*
 * Mutable string-to-string option map that readers and the manager read by key. It is not
 * synchronized, and a key set again keeps only its latest value.
 */
package com.talbemex.dms.readers;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Options handed to a reader (and through it to the Manager) as key/value strings, e.g.
 * "OptionEntry4" = "1".
 */
public class ReaderOptions {
    private final Map<String, String> mValues = new HashMap<>();

    /**
     * @return the value set for the key, or null if the key was never set.
     */
    @Nullable
    public String getValue(String key) {
        // Null also comes back when the key was explicitly set to null.
        return mValues.get(key);
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }
}
