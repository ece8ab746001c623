/*
 * Callback interface with one method, which receives the metadata dictionary of a finished status
 * notification.
 */
package com.talbemex.dms.internal;

import com.talbemex.dms.readers.DataDictionary;

/**
 * Called once a status notification has been handed to its listener.
 */
public interface NotificationCompleteListener {
    void onStatusNotifyComplete(DataDictionary metadata);
}
